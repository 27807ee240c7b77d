/*
 * Parses a scoreboard XML response with SAX, reading only attributes. The response element gives a
 * hash, the result element gives a success value, and each score element yields one APIRecord,
 * built from its attributes when that element closes. Text content is ignored. The volatile
 * isWorking and isDone flags let another thread poll progress, and getRecords is meant to be read
 * once isDone is true.
 */
package com.talleto.scoreboard;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class APIRespondHandler extends DefaultHandler {
	private boolean inResponse = false;
	private boolean inResult = false;
	private boolean inScores = false;
	private boolean inScore = false;
	
	private volatile boolean isWorking = false;
	private volatile boolean isDone = false;
	
	private String hash;
	private String success;
	private String scoresId;
	private String createdTime;
	private String modifiedTime;
	private String uId;
	private String appId;
	private String displayName;
	private String country;
	private String level;
	private String mode;
	private String score;
	
	private ArrayList<APIRecord> records = new ArrayList<APIRecord>(10);
	/**
	 * A zero-length array can't be written to, so one shared instance serves every toArray call as
	 * the element-type hint.
	 */
	private final static APIRecord[] APIRECORDARRAY = new APIRecord[0];
	
	public String getHash() {
		return hash;
	}
	public String getSuccess() {
		return success;
	}
	public APIRecord[] getRecords() {
		return records.toArray(APIRECORDARRAY);
	}
	public boolean isWorking() {
		return isWorking;
	}
	public boolean isDone() {
		return isDone;
	}
	
	@Override
	public void startDocument() throws SAXException { 
		isWorking = true;
	}
    @Override
    public void endDocument() throws SAXException {
    	// isDone stays true once a parse ends, and records keep accumulating if the handler parses
    	// another document.
    	isWorking = false;
		isDone = true;
    }
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    	// Matching uses qName, which the parser fills whether or not it is namespace-aware.
    	if("response".equals(qName)){
    		inResponse = true;
    		hash = atts.getValue("hash");
    	}else if("result".equals(qName)){
    		inResult = true;
    		success = atts.getValue("success");
    	}else if("scores".equals(qName)){
    		inScores = true;
    	}else if("score".equals(qName)){
    		inScore = true;
    		
    		// Attributes missing from the element come back as null and pass into the record
    		// unchanged.
    		scoresId = atts.getValue("scores_id");
    		createdTime = atts.getValue("created_time");
    		modifiedTime = atts.getValue("modified_time");
    		uId = atts.getValue("uid");
    		appId = atts.getValue("app_id");
    		displayName = atts.getValue("display_name");
    		country = atts.getValue("country");
    		level = atts.getValue("level");
    		mode = atts.getValue("mode");
    		score = atts.getValue("score");
    	}
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    	if("response".equals(qName)){
    		inResponse = false;
    	}else if("result".equals(qName)){
    		inResult = false;
    	}else if("scores".equals(qName)){
    		inScores = false;
    	}else if("score".equals(qName)){
    		inScore = false;
    		if(records != null){
    			// Each record takes the attribute values captured at the matching start tag; the
    			// next score element overwrites them.
    			APIRecord record = new APIRecord(scoresId, createdTime, modifiedTime, uId, appId, displayName, country, level, mode, score);
    			records.add(record);
    		}
    	}
    }
}
