/*
 * Fixes port 8080 for the parent Diffuseur2 constructor and passes both addresses through
 * unchanged.
 */
package fr.zennofen.mediaplayer.util;

import java.io.IOException;

public class MyCoursServer extends Diffuseur2 {

	public MyCoursServer(String sEncoderIP,
						 String sSlidesIP)
			throws IOException {
		super(8080, sEncoderIP, sSlidesIP);
	}
}
