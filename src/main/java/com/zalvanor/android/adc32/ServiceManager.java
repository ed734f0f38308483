/*
 * Finds a free slot in a pool of numbered ActionService classes by reading the output of the ps
 * command. It collects the process-name suffixes of this app's running ":ActionService" processes,
 * then loads the lowest-numbered class from 0 to 19 whose name is not among them. If every slot is
 * in use it throws. On any failure it closes the stream and destroys the ps process before
 * rethrowing.
 */
package com.zalvanor.android.adc32;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ServiceManager
{
	private static final int POOL_SIZE = 20;
	private static String BaseServiceName = "ActionService";
	private static String ServicePackageName;
	
	static
	{
		String allclasspath = ActionService.class.getName();
		// Keeps everything before the last dot, e.g. "com.zalvanor.android.adc32.ActionService"
		// gives "com.zalvanor.android.adc32".
		ServicePackageName = allclasspath.substring(0, allclasspath.lastIndexOf("."));
	}
	
	private Activity activity = null;
	
	public ServiceManager(Activity activity)
	{
		this.activity = activity;
	}
	
	@SuppressWarnings("unchecked")
	public Class<ActionService> getAidlService() throws Exception
	{
		Process process = null;
		DataInputStream dis = null;
		List<String> listActionService = new ArrayList<String>();
		Class<ActionService> cls = null;
		
		try
		{
			String simpleName = ":" + BaseServiceName;
			String packageName = activity.getPackageName();
			
			process = Runtime.getRuntime().exec("ps");
			//用于显示正在运行的进程列表，也显示名字。
			
			dis = new DataInputStream(process.getInputStream());
			while(true)
			{
				String temp = dis.readLine();
				if(temp == null)
				{
					break;
				}
				
				if(temp.indexOf(packageName) > -1 
				&& temp.indexOf(simpleName) > -1)
				{
					// Takes the text after the first colon in the whole ps line as the running
					// service name.
					String checkClass = temp.substring(temp.indexOf(":") + 1, temp.length());
					listActionService.add(checkClass);
				}
			}
			
			dis.close();
			dis = null;
			process.destroy();
			process = null;
			
			for(int i=0;i<POOL_SIZE;i++)
			{
				// If ps lists ActionService0 and ActionService1, slots 0 and 1 are skipped and
				// ActionService2 is loaded.
				if(listActionService.contains(BaseServiceName + i))
				{
					continue;
				}
				
				String path = ServicePackageName + "." + BaseServiceName + i;
				cls = (Class<ActionService>) Class.forName(path);
				break;
			}
			
			if(cls == null)
			{
				throw new Exception("服务管理池数据满了");
			}
		}
		catch (Exception e) 
		{
			if(dis != null)
			{
				try 
				{
					dis.close();
				} 
				catch (IOException e1) 
				{
					
				}
			}
			
			if(process != null)
			{
				process.destroy();
			}
			throw e;
			
		}
		
		return cls;
	}

}
