/*
 * A Thread base class with volatile active and paused flags, so that writes from other threads
 * become visible without locking.
 */
package com.talleto.bubblewrapgame;

public class PauseableThread extends Thread {

	protected volatile boolean active = true;
	protected volatile boolean paused = false;

	public void dismiss() {
		this.active = false;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public boolean isActive() {
		return active;
	}

	public boolean isPaused() {
		return paused;
	}
}
