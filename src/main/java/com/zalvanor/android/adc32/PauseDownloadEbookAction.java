/*
 * Pauses a single download by moving its T_Reader_Space_Download row from status 1 to 5. When no
 * row with that id is at status 1, it throws, so the message reaches returnMessage and returnCode
 * is left unchanged.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;

/**
 * 暂停下载电子书的Action
 * <pre>
 * 1.暂停正在运行的电子书下载任务
 * </pre>
 */
public class PauseDownloadEbookAction extends ADCAction {

    public PauseDownloadEbookAction(Context context) {
        super(context);
    }

    public static final String KEY_EBOOK_ID = "ebookId";

    private int currentPackageIndex = 0;

    private int ebookFileLength = 0;

    private int packageCount = 0;

    private long startMillisTime = 0;

    private DateUtil du = new DateUtil();

    @Override
    public ActionResult doAction(Bundle bundle) {
        DBFactory dbFactory = getDBFactory();
        try {
            // Bundle.getInt returns 0 when the key is absent, so a missing id is checked as id 0.
            int ebookId = bundle.getInt(KEY_EBOOK_ID);
            if (dbFactory.getCount("T_Reader_Space_Download", "_ID", "_ID=" + ebookId + " and _Status=1") == 0) {
                throw new Exception("不存在正在运行的电"
                    + "子书" + ebookId + "下载任务");
            }

            // The update filters only on _ID; the count check above ensures the row was at status
            // 1 just before.
            String sql = "update T_Reader_Space_Download set _Status=5 where _ID=" + ebookId;
            dbFactory.executeUpdate(sql);

            dbFactory.close();
            actionResult.returnCode = 0;
        } catch (Exception e) {
            dbFactory.close();
            actionResult.returnMessage = String.valueOf(e.getMessage());
        }

        return actionResult;
    }

}
