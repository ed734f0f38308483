// A stand-in for the MuPDF renderer (com.artifex.mupdf), which can't be had here: it reads the page tree
// of the PDF file itself (page count and each page's MediaBox) and draws every page as a plain white
// sheet with a thin border.
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class MuPDFCore {
	private static final String LATIN1 = "ISO-8859-1";
	private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
	private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R\\b");
	private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)");
	private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
	private static final Pattern MEDIABOX = Pattern.compile("/MediaBox\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)");
	private static final Pattern LENGTH = Pattern.compile("/Length\\s+(\\d+)\\b(?!\\s+\\d+\\s+R)");
	private static final Pattern FIRST = Pattern.compile("/First\\s+(\\d+)");

	private List<PointF> pageSizes;

	public MuPDFCore(String path) throws Exception {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		byte[] data;
		try {
			data = new byte[(int) file.length()];
			file.readFully(data);
		} finally {
			file.close();
		}
		String pdf = new String(data, LATIN1);
		if (!pdf.substring(0, Math.min(pdf.length(), 1024)).contains("%PDF-")) {
			throw new Exception("not a PDF file: " + path);
		}
		Map<Integer, String> objects = new HashMap<Integer, String>();
		readObjects(pdf, objects);
		pageSizes = readPages(objects);
		if (pageSizes.isEmpty()) {
			throw new Exception("no pages found in " + path);
		}
	}

	public synchronized int countPages() {
		return pageSizes.size();
	}

	/** The page's width and height in points. */
	public synchronized PointF getPageSize(int page) {
		PointF size = pageSizes.get(page);
		return new PointF(size.x, size.y);
	}

	/**
	 * Draws the part (patchX, patchY, patchW, patchH) of page scaled to pageW x pageH into the bitmap's
	 * top left corner: white, with the page's edge in light grey where the part reaches it.
	 */
	public synchronized void drawPage(int page, Bitmap bm, int pageW, int pageH,
			int patchX, int patchY, int patchW, int patchH) {
		if (page < 0 || page >= pageSizes.size()) {
			throw new IndexOutOfBoundsException("no page " + page);
		}
		bm.eraseColor(Color.WHITE);
		Paint edge = new Paint();
		edge.setStyle(Paint.Style.STROKE);
		edge.setColor(Color.LTGRAY);
		new Canvas(bm).drawRect(-patchX, -patchY, pageW - patchX - 1, pageH - patchY - 1, edge);
	}

	public synchronized void onDestroy() {
		pageSizes = new ArrayList<PointF>();
	}

	/** Every object's dictionary text by number, those packed in object streams too; a later one wins. */
	private static void readObjects(String pdf, Map<Integer, String> objects) throws Exception {
		Matcher m = OBJ.matcher(pdf);
		int from = 0;
		while (from < pdf.length() && m.find(from)) {
			int end = pdf.indexOf("endobj", m.end());
			if (end < 0) {
				end = pdf.length();
			}
			String body = pdf.substring(m.end(), end);
			int stream = body.indexOf("stream");
			String dict = stream < 0 ? body : body.substring(0, stream);
			objects.put(Integer.valueOf(m.group(1)), dict);
			from = end;
			if (stream >= 0) {
				int dataStart = m.end() + stream + "stream".length();
				if (pdf.startsWith("\r\n", dataStart)) {
					dataStart += 2;
				} else if (pdf.startsWith("\n", dataStart) || pdf.startsWith("\r", dataStart)) {
					dataStart += 1;
				}
				Matcher length = LENGTH.matcher(dict);
				int dataEnd = length.find() ? dataStart + Integer.parseInt(length.group(1))
						: pdf.indexOf("endstream", dataStart);
				if (dataEnd < dataStart || dataEnd > pdf.length()) {
					continue;
				}
				// binary data may hold the letters "endobj": go on after the data instead
				int afterData = pdf.indexOf("endobj", dataEnd);
				from = afterData < 0 ? pdf.length() : afterData;
				if (isType(dict, "ObjStm")) {
					readObjectStream(dict, pdf.substring(dataStart, dataEnd), objects);
				}
			}
		}
	}

	/** The objects packed in an object stream: N pairs of number and offset, the objects from First on. */
	private static void readObjectStream(String dict, String raw, Map<Integer, String> objects) throws Exception {
		String text;
		if (dict.contains("/FlateDecode")) {
			Inflater inflater = new Inflater();
			inflater.setInput(raw.getBytes(LATIN1));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			try {
				while (!inflater.finished()) {
					int n = inflater.inflate(buf);
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						break;
					}
					out.write(buf, 0, n);
				}
			} catch (java.util.zip.DataFormatException e) {
				return; // an encrypted or damaged stream: its objects stay unread
			} finally {
				inflater.end();
			}
			text = out.toString(LATIN1);
		} else if (!dict.contains("/Filter")) {
			text = raw;
		} else {
			return;
		}
		Matcher first = FIRST.matcher(dict);
		if (!first.find()) {
			return;
		}
		int start = Integer.parseInt(first.group(1));
		if (start > text.length()) {
			return;
		}
		String[] head = text.substring(0, start).trim().split("\\s+");
		for (int i = 0; i + 1 < head.length; i += 2) {
			int off = start + Integer.parseInt(head[i + 1]);
			int next = i + 3 < head.length ? start + Integer.parseInt(head[i + 3]) : text.length();
			if (off <= next && next <= text.length()) {
				objects.put(Integer.valueOf(head[i]), text.substring(off, next));
			}
		}
	}

	/** The pages in the page tree's order, from the catalog's /Pages or else a /Pages node with no parent. */
	private static List<PointF> readPages(Map<Integer, String> objects) {
		Integer root = null;
		for (Map.Entry<Integer, String> e : objects.entrySet()) {
			if (isType(e.getValue(), "Catalog")) {
				root = ref(e.getValue(), "Pages");
			}
		}
		if (root == null || !isType(objects.get(root), "Pages")) {
			for (Map.Entry<Integer, String> e : objects.entrySet()) {
				if (isType(e.getValue(), "Pages") && ref(e.getValue(), "Parent") == null) {
					root = e.getKey();
				}
			}
		}
		List<PointF> sizes = new ArrayList<PointF>();
		if (root != null) {
			walk(root, objects, sizes, new HashSet<Integer>());
		}
		return sizes;
	}

	private static void walk(Integer num, Map<Integer, String> objects, List<PointF> sizes, Set<Integer> seen) {
		String dict = objects.get(num);
		if (dict == null || !seen.add(num)) {
			return;
		}
		if (isType(dict, "Pages")) {
			Matcher kids = KIDS.matcher(dict);
			if (kids.find()) {
				Matcher kid = REF.matcher(kids.group(1));
				while (kid.find()) {
					walk(Integer.valueOf(kid.group(1)), objects, sizes, seen);
				}
			}
		} else if (isType(dict, "Page")) {
			sizes.add(pageSize(num, objects));
		}
	}

	/** The page's MediaBox, or the nearest one up its /Parent chain. */
	private static PointF pageSize(Integer num, Map<Integer, String> objects) {
		Set<Integer> seen = new HashSet<Integer>();
		for (Integer n = num; n != null && seen.add(n); ) {
			String dict = objects.get(n);
			if (dict == null) {
				break;
			}
			Matcher box = MEDIABOX.matcher(dict);
			if (box.find()) {
				String array = box.group(1);
				if (!array.startsWith("[")) {
					array = objects.get(ref(dict, "MediaBox"));
				}
				if (array != null) {
					List<Float> v = new ArrayList<Float>();
					Matcher number = NUMBER.matcher(array);
					while (number.find() && v.size() < 4) {
						v.add(Float.valueOf(number.group()));
					}
					if (v.size() == 4) {
						return new PointF(Math.abs(v.get(2) - v.get(0)), Math.abs(v.get(3) - v.get(1)));
					}
				}
			}
			n = ref(dict, "Parent");
		}
		return new PointF(612, 792); // US Letter, for a page whose tree names no MediaBox at all
	}

	private static boolean isType(String dict, String type) {
		return dict != null && Pattern.compile("/Type\\s*/" + type + "(?![A-Za-z0-9])").matcher(dict).find();
	}

	private static Integer ref(String dict, String key) {
		Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)\\s+\\d+\\s+R\\b").matcher(dict);
		return m.find() ? Integer.valueOf(m.group(1)) : null;
	}
}
