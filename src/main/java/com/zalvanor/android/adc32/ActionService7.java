package com.zalvanor.android.adc32;

/**
 * 联网服务7
 */
public class ActionService7 extends ActionService {

	
}
