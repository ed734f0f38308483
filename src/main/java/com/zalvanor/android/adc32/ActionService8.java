package com.zalvanor.android.adc32;

/**
 * 联网服务8
 */
public class ActionService8 extends ActionService {

	
}
