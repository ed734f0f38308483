package com.zalvanor.android.adc32;

/**
 * 联网服务17
 */
public class ActionService17 extends ActionService {

	
}
