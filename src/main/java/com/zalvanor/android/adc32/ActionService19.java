package com.zalvanor.android.adc32;

/**
 * 联网服务19
 */
public class ActionService19 extends ActionService {

	
}
