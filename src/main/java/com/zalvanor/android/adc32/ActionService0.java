package com.zalvanor.android.adc32;

/**
 * 联网服务0
 */
public class ActionService0 extends ActionService {

	
}
