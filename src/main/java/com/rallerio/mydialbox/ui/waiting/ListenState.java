/*
 * Polled by WelcomeActivity every 500 ms: getStateString gives the text shown, and once isHasReady
 * is true, waitingUICallback is called once before the screen closes.
 */
package com.rallerio.mydialbox.ui.waiting;

/**
 * What the welcome screen waits on before it hands over.
 */
public interface ListenState {

	boolean isHasReady();

	void waitingUICallback();

	String getStateString();
}
