package com.zalvanor.android.adc32;

/**
 * 联网服务11
 */
public class ActionService11 extends ActionService {

	
}
