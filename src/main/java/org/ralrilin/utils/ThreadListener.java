package org.ralrilin.utils;

/**
 * Listener that is notified when a thread has completed.
 */
public interface ThreadListener
{

	/**
	 * Report a thread is complete
	 */
	public void threadComplete(Thread t);

}
