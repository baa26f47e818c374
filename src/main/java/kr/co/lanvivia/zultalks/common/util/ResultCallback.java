package kr.co.lanvivia.zultalks.common.util;

/**
 * Receives a finished task on the UI thread.
 */
public interface ResultCallback<T> {
	void onResult(T result);
}
