package com.zalvanor.android.adc32;

/**
 * 联网服务1
 */
public class ActionService1 extends ActionService {

	
}
