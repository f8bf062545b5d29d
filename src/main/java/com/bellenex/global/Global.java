package com.bellenex.global;

/**
 * the back end's global values that utils reads
 */
public class Global {
	
	/** coefficient to translate from Km to Miles */
	public static final Double milesCoeff = 0.621371;
	
	/** size of the framed profile picture */
	public static final int FRAME_PIC_W = 200;
	public static final int FRAME_PIC_H = 200;
	
	/** esit of a result that is missing or can't be read */
	public static final Integer ESIT_ERROR = -1;
	
	/**
	 * write a message to the console
	 * @param message
	 */
	public static void Log(String message) {
		System.out.println(message);
	}
}
