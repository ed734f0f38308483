/*
 * Turns chapter html into layout text in two ways. toTextBySax runs the markup through a
 * namespace-aware SAX parser with StreamParser collecting the text, colour runs and note links. If
 * parsing throws, it falls back to toTextByRegex, which gives only text and leaves the three
 * tables empty. The regex path strips tags in a fixed order and decodes a small set of entities
 * itself. Both paths use bodyOf or fromFirstTag to decide where the markup starts.
 */
package com.zalvanor.android.epubreader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * 章节 html 转成排版用的文字。文字里的标记与 StreamParser 相同：\n 分段，U+FFFD 变色文字，
 * U+FFFC 图片，U+FFFB 横线，U+FFFE 注释链接。
 */
public class HtmlUtil {

	/**
	 * DOTALL lets the body span newlines, and the greedy group runs to the last closing body tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PROLOG = Pattern.compile("<\\?xml[^>]*>|<!DOCTYPE[^>]*>",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern IMG = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern HR = Pattern.compile("<hr[^>]*>", Pattern.CASE_INSENSITIVE);
	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	/**
	 * At most 7 decimal or 6 hex digits keeps parseInt within int range. Entity names outside this
	 * list are left as they are.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|lt|gt|amp|quot|apos|nbsp);");

	/**
	 * 用 SAX（StreamParser）解析。isError 为 true 时 html 不是截好的 &lt;body&gt; 片段，先截出正文。
	 * 返回 str（文字）、fontColorList（colorStr/index/length）、hrefList、hrefMap；
	 * 解析失败时文字取正则的结果，三张表为空。
	 */
	public Map<String, Object> toTextBySax(String html, boolean isError) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// Only the body content is kept here, so it is wrapped again in a bare body element to
			// give the parser a single root.
			String xml = isError ? "<body>" + bodyOf(html) + "</body>" : fromFirstTag(html);
			// XML 没有 &nbsp; 实体
			xml = xml.replace("&nbsp;", "&#160;");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			StreamParser parser = new StreamParser();
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), parser);
			map.put("str", parser.getStrBuf());
			map.put("fontColorList", parser.getFontColorList());
			map.put("hrefList", parser.getHrefList());
			map.put("hrefMap", parser.getHrefMap());
		} catch (Exception e) {
			e.printStackTrace();
			// The original html is passed on, so the regex path does its own body extraction.
			map.put("str", toTextByRegex(html, isError).get("str"));
			map.put("fontColorList", new ArrayList<Map<String, Object>>());
			map.put("hrefList", new ArrayList<String>());
			map.put("hrefMap", new HashMap<String, String>());
		}
		return map;
	}

	/**
	 * 用正则去掉标签（统计页数用），分段、图片和横线的标记与 SAX 的结果一致。返回 str。
	 */
	public Map<String, Object> toTextByRegex(String html, boolean isError) {
		String str = isError ? bodyOf(html) : fromFirstTag(html);
		// Images and rules are replaced before the general tag strip, which would otherwise erase
		// them. The trailing newline ends the marker's paragraph.
		str = IMG.matcher(str).replaceAll("\uFFFC\n");
		str = HR.matcher(str).replaceAll("\uFFFB\n");
		str = TAG.matcher(str).replaceAll("");

		// Entities are decoded after tags are gone, so a decoded &lt; cannot be stripped as a tag.
		Matcher m = ENTITY.matcher(str);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// quoteReplacement is needed because decoded text such as &#36; gives "$", which
			// appendReplacement would read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(entity(m.group(1))));
		}
		m.appendTail(sb);

		Map<String, Object> map = new HashMap<String, Object>();
		// Runs of line breaks collapse to one, so "a\r\n\r\nb" becomes "a\nb".
		map.put("str", sb.toString().replaceAll("(\r?\n)+", "\n"));
		return map;
	}

	/** 截好的片段从 &lt;body&gt; 前一个字符开始，去掉标签前的字符（根元素之前不能有文字） */
	private String fromFirstTag(String html) {
		// With no '<', indexOf gives -1 and max turns it into 0, so the whole string is kept. For
		// example, "x<body>" becomes "<body>".
		return html.substring(Math.max(0, html.indexOf('<')));
	}

	/** 正文：&lt;body&gt; 里的内容；没有 body 时去掉 xml 声明和 DOCTYPE 后的全部 */
	private String bodyOf(String html) {
		Matcher m = BODY.matcher(html);
		if (m.find()) {
			return m.group(1);
		}
		return PROLOG.matcher(html).replaceAll("");
	}

	private String entity(String name) {
		if (name.charAt(0) == '#') {
			int code;
			if (name.charAt(1) == 'x' || name.charAt(1) == 'X') {
				code = Integer.parseInt(name.substring(2), 16);
			} else {
				code = Integer.parseInt(name.substring(1));
			}
			// Values above the Unicode range, such as &#9999999;, become an empty string.
			return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : "";
		}
		if ("lt".equals(name)) {
			return "<";
		} else if ("gt".equals(name)) {
			return ">";
		} else if ("amp".equals(name)) {
			return "&";
		} else if ("quot".equals(name)) {
			return "\"";
		} else if ("apos".equals(name)) {
			return "'";
		}
		// Given the ENTITY pattern, only nbsp reaches here, and it becomes a no-break space.
		return "\u00A0";
	}
}
