/*
 * Immutable holder for one score row, with every field kept as the raw string it arrived as.
 */
package com.talleto.scoreboard;

public class APIRecord implements Comparable<APIRecord>{
	public final String scoresId;
	public final String createdTime;
	public final String modifiedTime;
	public final String uId;
	public final String appId;
	public final String displayName;
	public final String country;
	public final String level;
	public final String mode;
	public final String score;
	public APIRecord(String scoresId, String createdTime,
			String modifiedTime, String uId, String appId,
			String displayName, String country, String level, String mode,
			String score) {
		super();
		this.scoresId = scoresId;
		this.createdTime = createdTime;
		this.modifiedTime = modifiedTime;
		this.uId = uId;
		this.appId = appId;
		this.displayName = displayName;
		this.country = country;
		this.level = level;
		this.mode = mode;
		this.score = score;
	}
	@Override
	public int compareTo(APIRecord another) {
		// Scores are parsed as ints, so ordering is numeric and ascending: "90" sorts before
		// "100", although as strings it would come after; a non-numeric or null score throws.
		int a = Integer.parseInt(this.score);
		int b = Integer.parseInt(another.score);
		return (a < b ? -1 : (a == b ? 0 : 1));
	}
	
	
}
