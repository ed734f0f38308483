package com.zalvanor.android.adc32;

/**
 * 联网服务2
 */
public class ActionService2 extends ActionService {

	
}
