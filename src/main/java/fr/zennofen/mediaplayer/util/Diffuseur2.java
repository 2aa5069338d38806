package fr.zennofen.mediaplayer.util;

import java.io.IOException;

/**
 * Base of MyCoursServer, which nothing creates: only what MyCoursServer calls, the constructor
 * keeping the course's port and the addresses of the video encoder and of the slides.
 */
public class Diffuseur2 {

	protected final int mPort;
	protected final String mEncoderIP;
	protected final String mSlidesIP;

	public Diffuseur2(int port, String encoderIP, String slidesIP) throws IOException {
		mPort = port;
		mEncoderIP = encoderIP;
		mSlidesIP = slidesIP;
	}
}
