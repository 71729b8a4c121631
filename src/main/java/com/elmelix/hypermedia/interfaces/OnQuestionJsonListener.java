package com.elmelix.hypermedia.interfaces;

/**
 * The core hands over a question's answers as a JSON string.
 */
public interface OnQuestionJsonListener {
	/**
	 * The string reaches the listener as the core formed it. This interface does not parse it.
	 */
	void onQuestionJsonToString(String json);
}
