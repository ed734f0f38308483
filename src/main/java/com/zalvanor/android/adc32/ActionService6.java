package com.zalvanor.android.adc32;

/**
 * 联网服务6
 */
public class ActionService6 extends ActionService {

	
}
