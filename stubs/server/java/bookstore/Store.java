package bookstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Part of the stand-in for the book-store server (the real server can't be had): its data,
 * read from stubs/server/data (see the comments at the top of each file there), and what it
 * learns while running (users, reviews, orders, used redemption codes, uploaded logs), kept in
 * memory only.
 */
final class Store {

	static final class User {
		String email, md5, nick, name, mobile, address;
	}

	static final class Module {
		int id, parent, type, status, picId;
		String name, title;
	}

	static final class Book {
		int id, publisher, classId, kind, price, referencePrice, recommend, sales, isNew, width, height;
		int freeFrom, freeTo, format;
		String originalId, name, isbn, author, translator, series, time, otherInfo, intro, toc;
		List<Integer> modules = new ArrayList<Integer>();
		File dir, file;
	}

	static final class Review {
		int id, type, book, elem, originalElem;
		String user, time, source, title, text;
	}

	static final class Order {
		String user;
		int book, price, version;
		String time = "";
		boolean paid;
		String code;
	}

	final File dataDir;
	final Properties settings = new Properties();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<Integer, Book> books = new LinkedHashMap<Integer, Book>();
	final Map<Integer, Module> modules = new LinkedHashMap<Integer, Module>();
	final List<String[]> classes = new ArrayList<String[]>();
	final List<String[]> news = new ArrayList<String[]>();
	final List<String[]> ads = new ArrayList<String[]>();
	final List<String[]> months = new ArrayList<String[]>();
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, String> usedCodes = new HashMap<String, String>();
	final List<Review> reviews = new ArrayList<Review>();
	final List<Order> orders = new ArrayList<Order>();
	final List<String> logs = new ArrayList<String>();
	private int orderVersion = 0;

	Store(File dataDir) throws Exception {
		this.dataDir = dataDir;
		try (Reader r = reader(new File(dataDir, "server.properties"))) {
			settings.load(r);
		}
		for (String[] f : rows("users.txt")) {
			User u = new User();
			u.email = f[0];
			u.md5 = md5(f[1]);
			u.nick = f[2];
			u.name = f[3];
			u.mobile = f[4];
			u.address = f[5];
			users.put(u.email, u);
		}
		for (String[] f : rows("modules.txt")) {
			Module m = new Module();
			m.id = Integer.parseInt(f[0]);
			m.parent = Integer.parseInt(f[1]);
			m.type = Integer.parseInt(f[2]);
			m.status = Integer.parseInt(f[3]);
			m.picId = Integer.parseInt(f[4]);
			m.name = f[5];
			m.title = f[6];
			modules.put(m.id, m);
		}
		classes.addAll(rows("classes.txt"));
		news.addAll(rows("news.txt"));
		ads.addAll(rows("ads.txt"));
		months.addAll(rows("months.txt"));
		for (String[] f : rows("codes.txt")) {
			codes.put(f[0], f[1]);
		}
		for (String[] f : rows("reviews.txt")) {
			Review v = new Review();
			v.id = reviews.size() + 1;
			v.type = Integer.parseInt(f[0]);
			v.book = Integer.parseInt(f[1]);
			v.user = f[2];
			v.time = f[3];
			v.source = f[4];
			v.title = f[5];
			v.text = f[6];
			reviews.add(v);
		}
		File[] dirs = new File(dataDir, "books").listFiles();
		Arrays.sort(dirs);
		for (File dir : dirs) {
			if (new File(dir, "book.properties").exists()) {
				Book b = book(dir);
				books.put(b.id, b);
			}
		}
	}

	private Book book(File dir) throws Exception {
		Properties p = new Properties();
		try (Reader r = reader(new File(dir, "book.properties"))) {
			p.load(r);
		}
		Book b = new Book();
		b.dir = dir;
		b.id = Integer.parseInt(dir.getName());
		b.originalId = p.getProperty("originalId");
		b.name = p.getProperty("name");
		b.isbn = p.getProperty("isbn");
		b.author = p.getProperty("author");
		b.translator = p.getProperty("translator");
		b.series = p.getProperty("series");
		b.publisher = num(p, "publisher");
		b.classId = num(p, "class");
		b.kind = num(p, "kind");
		b.price = num(p, "price");
		b.referencePrice = num(p, "referencePrice");
		b.recommend = num(p, "recommend");
		b.sales = num(p, "sales");
		b.isNew = num(p, "isNew");
		b.time = p.getProperty("time");
		b.otherInfo = p.getProperty("otherInfo");
		b.width = num(p, "width");
		b.height = num(p, "height");
		b.freeFrom = num(p, "freeFrom");
		b.freeTo = num(p, "freeTo");
		b.intro = p.getProperty("intro");
		b.toc = p.getProperty("toc");
		for (String m : p.getProperty("modules").split(",")) {
			if (m.trim().length() > 0) {
				b.modules.add(Integer.parseInt(m.trim()));
			}
		}
		b.file = new File(dir.getParentFile(), p.getProperty("file"));
		b.format = b.file.isDirectory() ? 2 : b.file.getName().endsWith(".pdf") ? 1 : 0;
		return b;
	}

	private static int num(Properties p, String key) {
		return Integer.parseInt(p.getProperty(key).trim());
	}

	private static Reader reader(File f) throws Exception {
		return new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
	}

	/** The lines of a data file, split at '|'; blank lines and lines starting with '#' skipped. */
	private List<String[]> rows(String name) throws Exception {
		List<String[]> list = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				list.add(line.split("\\|", -1));
			}
		}
		return list;
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** A picture from data/pictures by its number, or null. */
	byte[] picture(int picId) throws Exception {
		File f = new File(dataDir, "pictures/" + picId + ".png");
		return f.exists() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** A file of a book's folder (cover.png, cover_big.png, preview1.png, ...), or null. */
	static byte[] bookFile(Book b, String name) throws Exception {
		File f = new File(b.dir, name);
		return f.exists() ? Files.readAllBytes(f.toPath()) : null;
	}

	static List<byte[]> previews(Book b) throws Exception {
		List<byte[]> list = new ArrayList<byte[]>();
		for (int i = 1; bookFile(b, "preview" + i + ".png") != null; i++) {
			list.add(bookFile(b, "preview" + i + ".png"));
		}
		return list;
	}

	String publisherName(Book b) {
		Module m = modules.get(b.publisher);
		return m == null ? "" : m.name;
	}

	/** The user the request names, when the MD5 it carries matches; else null. */
	synchronized User auth(String userId, String md5) {
		User u = users.get(userId);
		return u != null && u.md5.equalsIgnoreCase(md5) ? u : null;
	}

	synchronized Order order(User u, int bookId) {
		for (Order o : orders) {
			if (o.user.equals(u.email) && o.book == bookId) {
				return o;
			}
		}
		return null;
	}

	/** Bought: paid for (as a test said) or unlocked by a redemption code. */
	synchronized boolean bought(User u, Book b) {
		Order o = u == null ? null : order(u, b.id);
		return o != null && (o.paid || o.code != null);
	}

	/** Readable in full: bought, or free. */
	boolean owned(User u, Book b) {
		return b.price == 0 || bought(u, b);
	}

	synchronized Order addOrder(User u, Book b, int price) {
		Order o = order(u, b.id);
		if (o == null) {
			o = new Order();
			o.user = u.email;
			o.book = b.id;
			orders.add(o);
		}
		o.price = price;
		return o;
	}

	/** Marks an order settled (paid or redeemed): it gets the next record version and a time. */
	synchronized void settle(Order o) {
		o.version = ++orderVersion;
		o.time = now();
	}

	synchronized int cashVersion(User u) {
		int v = 0;
		for (Order o : orders) {
			if (o.user.equals(u.email) && o.version > v) {
				v = o.version;
			}
		}
		return v;
	}

	int monthVersion(User u) {
		int v = 0;
		for (String[] m : months) {
			if (m[1].equals(u.email)) {
				v = Math.max(v, Integer.parseInt(m[2]));
			}
		}
		return v;
	}

	int adVersion() {
		int v = 0;
		for (String[] a : ads) {
			v = Math.max(v, Integer.parseInt(a[2]));
		}
		return v;
	}

	int version(String name) {
		return Integer.parseInt(settings.getProperty("version." + name, "0"));
	}
}
