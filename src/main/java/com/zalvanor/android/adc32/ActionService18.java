package com.zalvanor.android.adc32;

/**
 * 联网服务18
 */
public class ActionService18 extends ActionService {

	
}
