package com.obvaro.sdk;

public class BayesSdkConfig {

	// ad request address; by default the stand-in ad server on this machine (stubs/AdServer.java)
	public static String postUrl = "http://localhost:8765/ad";

}
