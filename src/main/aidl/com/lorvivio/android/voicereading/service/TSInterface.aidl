package com.lorvivio.android.voicereading.service;

/** The player controls and play queue of TTSService, for TTSActivity. */
interface TSInterface {
	void init();
	void playItem(int which);
	void playPause();
	void nextSentence();
	void prevSentence();
	void playParagraph(int which);
	void nextParagraph();
	void prevParagraph();
	void nextItem();
	void prevItem();
	void stop();
	void changeLanguage(String lang);
	boolean isSpeaking();
	List<String> getPlayList();
	long getCurrentId();
	void drop(int from, int to);
	void remove(int which);
	boolean shouldStop();
}
