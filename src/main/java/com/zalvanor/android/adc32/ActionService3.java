package com.zalvanor.android.adc32;

/**
 * 联网服务3
 */
public class ActionService3 extends ActionService {

	
}
