/*
 * Walks the comment flow from a book's detail screen to CommentActivity and on to
 * WriteCommentActivity. The sending is carried out by an ActionService that the test builds and
 * runs itself. The comment list is read back from the text view with id 666 in each child of
 * viewreview. After a send, the write screen's return button starts a new CommentActivity, which
 * writeAndReturn opens and waits on, so each new comment is checked in a freshly loaded list.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvanor.android.adc32.ActionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentActivityTest extends BookScreenTest {

	/**
	 * Builds the screen from whatever Intent the previous screen started, so its extras carry
	 * over.
	 */
	private static CommentActivity openComments(Intent intent) throws Exception {
		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		// 取回评论后，等待效果被评论列表换下
		waitUntil(() -> comments.findViewById(R.id.ProgressWheel_layout) == null);
		return comments;
	}

	/** 评论列表中每条评论的内容 */
	private static List<String> texts(CommentActivity comments) {
		ViewGroup list = comments.findViewById(R.id.viewreview);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(666)).getText().toString());
		}
		return texts;
	}

	/** 写好内容后点发送 */
	private static void send(WriteCommentActivity write, String text) {
		((EditText) write.findViewById(R.id.editText)).setText(text);
		write.findViewById(R.id.detail_comment).performClick();
	}

	/** 运行程序为这次请求启动的ActionService，并送达它的广播 */
	private static void runActionService() throws Exception {
		Intent started = startedService(ActionService.class);
		// The concrete class is taken from the started Intent, so the very ActionService the app
		// chose is the one that runs; it gets a single start command with flags 0 and start id 1.
		Class<? extends ActionService> type = Class.forName(started.getComponent().getClassName()).asSubclass(ActionService.class);
		Robolectric.buildService(type, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 在评论列表打开的写评论界面发送，服务端收下后返回，重新打开的评论列表 */
	private static CommentActivity writeAndReturn(CommentActivity comments, String text) throws Exception {
		// The write screen's Intent is recorded by the wtirecomment click, so the caller must
		// click it before this call.
		Intent writing = shadowOf(comments).getNextStartedActivity();
		WriteCommentActivity write = Robolectric.buildActivity(WriteCommentActivity.class, writing).setup().get();
		send(write, text);
		runActionService();
		// The success toast is checked before return, so it comes from the service run and not
		// from reopening the list.
		assertEquals("点评成功", ShadowToast.getTextOfLatestToast());
		write.findViewById(R.id.rtn).performClick();
		return openComments(shadowOf(write).getNextStartedActivity());
	}

	@Test
	public void aCommentWrittenGoesThroughAnActionServiceAndShowsInTheList() throws Exception {
		// A return code of 0 means the login was accepted.
		assertEquals(0, login(READER, PASSWORD).returnCode);
		// Position 1 of class 101 is 小熊的一天, which already has one comment on the server.
		BookDetailActivity detail = openFromClassList("101", "文学", 1);
		detail.findViewById(R.id.comment_layout).performClick();
		CommentActivity comments = openComments(shadowOf(detail).getNextStartedActivity());
		assertEquals(Arrays.asList("小熊的一天画得真可爱。"), texts(comments));

		comments.findViewById(R.id.wtirecomment).performClick();
		comments = writeAndReturn(comments, "读完了，很喜欢。");
		// The new comment is listed after the existing one.
		assertEquals(Arrays.asList("小熊的一天画得真可爱。", "读完了，很喜欢。"), texts(comments));
	}

	@Test
	public void aReaderNotLoggedInWritesAnAnonymousComment() throws Exception {
		BookDetailActivity detail = openFromClassList("101", "文学", 1);
		detail.findViewById(R.id.comment_layout).performClick();
		CommentActivity comments = openComments(shadowOf(detail).getNextStartedActivity());
		comments.findViewById(R.id.wtirecomment).performClick();
		// Without a login, the write click shows a confirmation first; its positive button then
		// starts the write screen.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没有登录，只能进行匿名评论", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		comments = writeAndReturn(comments, "匿名说一句。");
		assertEquals(Arrays.asList("小熊的一天画得真可爱。", "匿名说一句。"), texts(comments));
		// rows() keys columns in upper case; the anonymous comment is stored with reader id 匿名读者.
		assertEquals("匿名读者", rows("select _ReaderId from T_Review where _Context='匿名说一句。'").get(0).get("_READERID"));
	}

	@Test
	public void anEmptyCommentIsRefusedAndOneTheServerDoesNotTakeFails() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		// The write screen is opened directly, with only the ebookId extra.
		Intent writing = new Intent(context, WriteCommentActivity.class).putExtra("ebookId", "1003");
		WriteCommentActivity write = Robolectric.buildActivity(WriteCommentActivity.class, writing).setup().get();
		send(write, "  ");
		assertEquals("内容不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Blank content stops at the dialog, and no ActionService is started.
		assertNull(startedService(ActionService.class));

		// 第141个字写在末尾时删去，光标留在末尾
		EditText edit = (EditText) write.findViewById(R.id.editText);
		edit.setText(new String(new char[140]).replace('\0', '读'));
		edit.setSelection(140);
		edit.getText().append('书');
		assertEquals("超出限制字数", ShadowToast.getTextOfLatestToast());
		assertEquals(140, edit.length());
		assertEquals(140, edit.getSelectionStart());

		// Even with the server down the service still runs, and its result reaches the screen as
		// the 点评失败 toast.
		serverDown();
		send(write, "读完了，很喜欢。");
		runActionService();
		assertEquals("点评失败", ShadowToast.getTextOfLatestToast());
	}
}
