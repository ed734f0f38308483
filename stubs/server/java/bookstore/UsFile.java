package bookstore;

import bookstore.Store.Book;
import bookstore.Wire.Out;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the stand-in for the book-store server (the real server can't be had): builds the .US
 * file a download sends, in the layout the app's Ebook2 reads. A PDF or EPUB book becomes a
 * wrapper (type 1 or 2: header, detail block, small cover, big cover (the small one where the
 * book has none), the file; the EPUB zipped here from its unzipped folder). A book described by
 * pages.txt becomes a page book (type 0): each page a page element holding a text element and an
 * image element over a PNG resource.
 */
public final class UsFile {

	private static final int HEADER = 128;

	private UsFile() {
	}

	static byte[] build(Store store, Book b) throws Exception {
		Out detail = new Out().s8(b.isbn).s8(store.publisherName(b)).s8(b.name).s8(b.series).s8(b.author)
				.s8(b.translator).i(b.freeFrom, 2).i(b.freeTo, 2);
		int detailLength = detail.size();
		if (b.format == 0) {
			return pageBook(b, detail.done());
		}
		Out o = header(b, detailLength, 0, 0, 0, 0);
		o.bytes(detail.done());
		byte[] cover = Store.bookFile(b, "cover.png"), big = Store.bookFile(b, "cover_big.png");
		for (byte[] part : new byte[][] { cover, big != null ? big : cover,
				b.format == 1 ? Files.readAllBytes(b.file.toPath()) : zip(b.file) }) {
			o.i(part.length).bytes(part);
		}
		return o.done();
	}

	private static Out header(Book b, int detailLength, int vLength, int pageIndexStart, int elemsLength,
			int elemsStart) {
		return new Out().i(b.id).i(b.format, 1).s(b.originalId, 64).i(1, 2).i(0, 2).i(b.width, 2).i(b.height, 2)
				.i(0, 2).i(0, 2).at(92).i(detailLength).i(HEADER).i(vLength).i(0).i(pageIndexStart).i(elemsLength)
				.i(elemsStart).at(HEADER);
	}

	/** Element ids per page p (from 0): page 4p+1, text 4p+2, image element 4p+3, PNG resource 4p+4. */
	private static byte[] pageBook(Book b, byte[] detail) throws Exception {
		List<String[]> pages = new ArrayList<String[]>();
		for (String line : Files.readAllLines(b.file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				pages.add(line.split("\\|", -1));
			}
		}
		Out index = new Out();
		List<byte[]> records = new ArrayList<byte[]>();
		for (int p = 0; p < pages.size(); p++) {
			int id = 4 * p + 1;
			byte[] png = Files.readAllBytes(new File(b.file.getParentFile(), pages.get(p)[1]).toPath());
			int w = Math.min(b.width, readBigEndian(png, 16)), h = Math.min(b.height / 2, readBigEndian(png, 20));
			index.i(id, 2).i(id + 3, 2);
			records.add(new Out().i(11, 2).i(id, 2).i(p + 1, 2).i(0, 1).i(0xffffffff).i(0, 2).i(0, 2).i(0, 2).i(0, 2)
					.i(0, 1).i(2, 2).i(id + 1, 2).i(id + 2, 2).done());
			byte[] text = pages.get(p)[0].getBytes(Wire.GBK);
			records.add(new Out().i(13, 2).i(id + 1, 2).i(0, 1).i(1, 1).i(20, 2).i(20, 2).i(b.width - 40, 2)
					.i(b.height / 2 - 40, 2).i(0, 1).i(0, 1).i(0, 2).i(0, 2).i(0, 2).i(p + 1, 2).i(0, 1)
					.i(text.length, 2).bytes(text).done());
			records.add(new Out().i(14, 2).i(id + 2, 2).i(0, 1).i(1, 1).i((b.width - w) / 2, 2).i(b.height / 2, 2)
					.i(w, 2).i(h, 2).i(0, 1).i(0, 2).i(0, 1).i(0, 2).i(0, 2).i(0, 2).i(0, 2).i(id + 3, 2).i(255, 1)
					.i(255, 1).i(id + 3, 2).i(0, 1).i(0, 1).i(0, 2).i(0, 2).i(0, 2).i(0, 2).i(0, 2).i(0, 2).i(0, 2)
					.i(0, 1).done());
			records.add(new Out().i(2, 2).i(id + 3, 2).s("png", 11).i(png.length).bytes(png).done());
		}
		// the element table: a first entry the reader skips, then {offset from the data start, length}
		Out table = new Out().i(0).i(0);
		Out data = new Out();
		for (byte[] r : records) {
			table.i(data.size()).i(r.length);
			data.bytes(r);
		}
		int pageIndexStart = HEADER + detail.length;
		int elemsStart = pageIndexStart + index.size();
		Out o = header(b, detail.length, index.size(), pageIndexStart, table.size(), elemsStart);
		byte[] head = o.done();
		int dataStart = elemsStart + table.size();
		for (int k = 0; k < 4; k++) {
			head[120 + k] = (byte) (data.size() >> (8 * k));
			head[124 + k] = (byte) (dataStart >> (8 * k));
		}
		return new Out().bytes(head).bytes(detail).bytes(index.done()).bytes(table.done()).bytes(data.done()).done();
	}

	private static int readBigEndian(byte[] b, int at) {
		return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
	}

	/** An EPUB from its folder: "mimetype" first and stored, the other files deflated. */
	public static byte[] zip(File dir) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			byte[] mimetype = Files.readAllBytes(new File(dir, "mimetype").toPath());
			ZipEntry first = new ZipEntry("mimetype");
			first.setMethod(ZipEntry.STORED);
			first.setSize(mimetype.length);
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			first.setCrc(crc.getValue());
			zip.putNextEntry(first);
			zip.write(mimetype);
			List<File> files = new ArrayList<File>();
			collect(dir, files);
			for (File f : files) {
				String name = dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
				if (!name.equals("mimetype")) {
					zip.putNextEntry(new ZipEntry(name));
					zip.write(Files.readAllBytes(f.toPath()));
				}
			}
		}
		return bytes.toByteArray();
	}

	private static void collect(File dir, List<File> files) {
		File[] list = dir.listFiles();
		java.util.Arrays.sort(list);
		for (File f : list) {
			if (f.isDirectory()) {
				collect(f, files);
			} else {
				files.add(f);
			}
		}
	}
}
