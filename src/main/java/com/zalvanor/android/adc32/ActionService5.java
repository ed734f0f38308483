package com.zalvanor.android.adc32;

/**
 * 联网服务5
 */
public class ActionService5 extends ActionService {

	
}
