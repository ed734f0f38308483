package com.zalvanor.android.adc32;

/**
 * 联网服务16
 */
public class ActionService16 extends ActionService {

	
}
