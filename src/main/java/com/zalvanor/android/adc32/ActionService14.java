package com.zalvanor.android.adc32;

/**
 * 联网服务14
 */
public class ActionService14 extends ActionService {

	
}
