package com.zalvanor.android.adc32;

/**
 * 联网服务12
 */
public class ActionService12 extends ActionService {

	
}
