package com.zalvanor.android.adc32;

/**
 * 联网服务13
 */
public class ActionService13 extends ActionService {

	
}
