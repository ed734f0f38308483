package bookstore;

import bookstore.Store.Book;
import bookstore.Store.Module;
import bookstore.Store.Order;
import bookstore.Store.Review;
import bookstore.Store.User;
import bookstore.Wire.In;
import bookstore.Wire.Out;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the book-store server, because the real server can't be had. It listens on
 * 127.0.0.1, reads request packets on each connection until the client closes it (a download
 * keeps one connection for all its packets, the heartbeat opens empty ones) and answers each in
 * one write, in the layouts the app's action classes (com.zalvanor.android.adc32, bec) read. Its
 * data lives in stubs/server/data; what it learns (users, reviews, orders) stays in memory.
 * Payment can't be had either: an order (19) stays unpaid until {@link #pay} is called (by a
 * test); free books need no payment.
 *
 * Start: {@code java bookstore.BookStoreServer [port] [data folder]}, or the system properties
 * bookstore.port (default 7608) and bookstore.data (default stubs/server/data).
 */
public class BookStoreServer {

	private static final int CHUNK = 1024;
	private static final int PACKET = 2048;
	private static final int PREVIEW_PAGE = 16384;
	private static final String ANONYMOUS = "匿名读者";

	private final Store store;
	private final ServerSocket server;
	private final Map<Integer, byte[]> usFiles = new HashMap<Integer, byte[]>();

	public BookStoreServer(int port, File dataDir) throws Exception {
		store = new Store(dataDir);
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(this::accept, "bookstore-accept");
		accept.setDaemon(true);
		accept.start();
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("bookstore.port", "7608"));
		File data = new File(args.length > 1 ? args[1] : System.getProperty("bookstore.data", "stubs/server/data"));
		BookStoreServer s = new BookStoreServer(port, data);
		System.out.println("book-store stand-in listening on 127.0.0.1:" + s.getPort() + ", data " + data);
		Thread.currentThread().join();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	/** What the billing service would report: the reader paid for the book. */
	public void pay(String email, int bookId) {
		synchronized (store) {
			Order o = store.addOrder(store.users.get(email), store.books.get(bookId), store.books.get(bookId).price);
			o.paid = true;
			store.settle(o);
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "bookstore-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				byte[] head = new byte[4];
				try {
					in.readFully(head);
				} catch (EOFException e) {
					return;
				}
				int length = new In(head).i(4);
				if (length < 12 || length > 1 << 20) {
					return;
				}
				byte[] req = new byte[length];
				System.arraycopy(head, 0, req, 0, 4);
				in.readFully(req, 4, length - 4);
				out.write(answer(new In(req)));
				out.flush();
			}
		} catch (Exception e) {
			System.err.println("book-store stand-in: " + e);
		}
	}

	/** Answers one request; every request starts with s36 device, s64 user, s32 MD5, i4 version. */
	byte[] answer(In r) throws Exception {
		int code = r.code();
		String device = r.at(12).s(36);
		String userId = r.s(64);
		String md5 = r.s(32);
		User user = store.auth(userId, md5);
		r.at(148);
		switch (code) {
		case 1:
			return register(r, userId, md5);
		case 2:
			return login(r, user);
		case 3:
			return new Out(r, user == null ? 1 : 0).done();
		case 4:
			return download(r);
		case 5:
			return addReview(r, user, device);
		case 6:
			return reviews(r, user);
		case 8:
			return queryEbooks(r, user);
		case 18: {
			Book b = store.books.get(r.i(4));
			byte[] cover = b == null ? null : Store.bookFile(b, "cover.png");
			return cover == null ? new Out(r, 16).done() : chunk(r, cover, r.i(4));
		}
		case 19:
			return order(r, user);
		case 20:
			return bookDetail(r, user);
		case 22:
		case 25:
		case 49:
			return log(r, code);
		case 23:
			return updateUser(r, user);
		case 32:
			return ads(r);
		case 33:
			return picture(r, adPicture(r.i(4)));
		case 36: {
			Module m = store.modules.get(r.i(4));
			return picture(r, m == null ? 0 : m.picId);
		}
		case 53:
			return picture(r, r.i(4));
		case 37:
			return publishersAndClasses(r);
		case 38: {
			Module m = store.modules.get(r.i(4));
			byte[] icon = m == null ? null : store.picture(m.picId);
			return icon == null ? new Out(r, 5).done() : new Out(r, 0).i(1).i(0).i(icon.length).bytes(icon).done();
		}
		case 41:
			return buyRecords(r, user);
		case 48:
			return months(r, user);
		case 50:
			return buyState(r, user);
		case 55:
			return modules(r);
		case 56:
			return news(r);
		case 57:
			return books(r, user);
		case 64: {
			Book b = store.books.get(r.i(4));
			return new Out(r, b != null && user != null && store.owned(user, b) ? 6 : 0).done();
		}
		case 65:
			return redeem(r, user);
		case 153:
			return versions(r);
		default:
			return new Out(r, 5).done();
		}
	}

	private byte[] register(In r, String email, String md5) {
		String mobile = r.s(12);
		r.l();
		String name = r.l(), nick = r.l(), address = r.l();
		synchronized (store) {
			if (email.length() == 0) {
				return new Out(r, 1).done();
			}
			if (store.users.containsKey(email)) {
				return new Out(r, 3).done();
			}
			for (User u : store.users.values()) {
				if (nick.length() > 0 && nick.equals(u.nick)) {
					return new Out(r, 7).done();
				}
			}
			User u = new User();
			u.email = email;
			u.md5 = md5;
			u.mobile = mobile;
			u.name = name;
			u.nick = nick;
			u.address = address;
			store.users.put(email, u);
		}
		return new Out(r, 0).done();
	}

	private byte[] login(In r, User u) {
		if (u == null) {
			return new Out(r, 1).done();
		}
		return new Out(r, 0).at(67).i(store.version("jingpin")).i(store.version("zhuanti")).i(store.adVersion())
				.i(store.version("daxiaolei")).i(store.cashVersion(u)).i(store.monthVersion(u)).s(u.mobile, 12)
				.l(u.email).l(u.name).l(u.nick).l(u.address).done();
	}

	/** 23: s36/s64/s32/i4, then the new password, mobile, email, name, nickname and address. */
	private byte[] updateUser(In r, User u) throws Exception {
		if (u == null) {
			return new Out(r, 1).done();
		}
		String password = r.l(), mobile = r.l(), email = r.l(), name = r.l(), nick = r.l(), address = r.l();
		synchronized (store) {
			for (User other : store.users.values()) {
				if (other != u && (other.email.equals(email) || nick.length() > 0 && nick.equals(other.nick))) {
					return new Out(r, other.email.equals(email) ? 3 : 7).done();
				}
			}
			store.users.remove(u.email);
			u.md5 = Store.md5(password);
			u.mobile = mobile;
			u.email = email.length() > 0 ? email : u.email;
			u.name = name;
			u.nick = nick;
			u.address = address;
			store.users.put(u.email, u);
		}
		return new Out(r, 0).done();
	}

	/** 4: 4×i1 client version, i4 book, i4 file length known, i4 packets received. */
	private byte[] download(In r) throws Exception {
		r.i(4);
		Book b = store.books.get(r.i(4));
		r.i(4);
		int received = r.i(4);
		if (b == null) {
			return new Out(r, 5).done();
		}
		byte[] us = usFile(b);
		int count = (us.length + PACKET - 1) / PACKET;
		if (received < 0 || received >= count) {
			return new Out(r, 5).done();
		}
		int from = received * PACKET, n = Math.min(PACKET, us.length - from);
		byte[] part = new byte[n];
		System.arraycopy(us, from, part, 0, n);
		return new Out(r, 0).at(116).i(count).i(received + 1).at(132).i(us.length).i(n).bytes(part).done();
	}

	/** The .US file a download of the book sends, built once. */
	private byte[] usFile(Book b) throws Exception {
		synchronized (usFiles) {
			byte[] us = usFiles.get(b.id);
			if (us == null) {
				us = UsFile.build(store, b);
				usFiles.put(b.id, us);
			}
			return us;
		}
	}

	/** 5: a review; one from a reader who is not logged in is kept as anonymous. */
	private byte[] addReview(In r, User u, String device) {
		Review v = new Review();
		v.type = r.i(4);
		v.book = r.i(4);
		v.elem = r.i(4);
		v.originalElem = r.i(4);
		v.title = r.l();
		v.text = r.l();
		if (!store.books.containsKey(v.book)) {
			return new Out(r, 5).done();
		}
		v.user = u == null ? ANONYMOUS : u.email;
		v.time = Store.now();
		v.source = device;
		synchronized (store) {
			v.id = store.reviews.size() + 1;
			store.reviews.add(v);
		}
		return new Out(r, 0).done();
	}

	/** 6: i4 query type (1 = mine), review type, book, original element (0 = any), last id seen. */
	private byte[] reviews(In r, User u) {
		int queryType = r.i(4), type = r.i(4), book = r.i(4), originalElem = r.i(4), last = r.i(4);
		List<Review> found = new ArrayList<Review>();
		synchronized (store) {
			for (Review v : store.reviews) {
				if (v.book == book && v.type == type && v.id > last
						&& (originalElem == 0 || v.originalElem == originalElem)
						&& (queryType != 1 || u != null && v.user.equals(u.email))) {
					found.add(v);
				}
			}
		}
		Out o = new Out(r, 0).i(found.size());
		for (Review v : found) {
			o.i(v.id).s(v.user, 64).s(v.time, 15).s(v.source, 32).l(v.title).l(v.text);
		}
		return o.done();
	}

	/**
	 * 8: i4 query type, book kind, publisher, class, start index, count, topic; L keywords. The
	 * reply holds the whole page, so its state is always 1 (done).
	 */
	private byte[] queryEbooks(In r, User u) throws Exception {
		int type = r.i(4), kind = r.i(4), publisher = r.i(4), classId = r.i(4), start = r.i(4), count = r.i(4);
		int topic = r.i(4);
		String keywords = r.l();
		List<Book> list = new ArrayList<Book>();
		for (Book b : store.books.values()) {
			boolean match = b.kind == kind && (publisher == 0 || b.publisher == publisher)
					&& (classId == 0 || b.classId == classId);
			switch (type) {
			case 1:
				match &= b.recommend > 10;
				break;
			case 4:
				match &= matches(b, keywords);
				break;
			case 6:
				match &= b.referencePrice < b.price;
				break;
			case 7:
			case 10:
				match &= store.bought(u, b);
				break;
			case 9:
				match &= b.modules.contains(topic);
				break;
			default:
			}
			if (match) {
				list.add(b);
			}
		}
		if (type == 5) {
			list.sort(bySales());
		}
		List<Book> page = page(list, start, count);
		Out o = new Out(r, 0).i(1).i(page.size());
		for (Book b : page) {
			record(o, b, u, 8, 0);
		}
		return o.done();
	}

	/**
	 * 57: i4 sub-type, business type, big class, kind, date mode, start, count; i4 keyword
	 * length and the keyword. Sub-types: 11 by module (business type or big class) and class
	 * (kind), 12 search, 13 bought, 14 one book (start = its id), 15 books of a redemption code,
	 * 16 free ranking, 17 ranking, 18 free books. Each record carries a sort id: the screens show
	 * the highest first and ask for the next page with the lowest they hold (start 0: the first
	 * page), so the list's books get falling sort ids; bought books (13) go the other way, rising,
	 * the next page asked for with the highest held.
	 */
	private byte[] books(In r, User u) throws Exception {
		int sub = r.i(4), busi = r.i(4), big = r.i(4), kind = r.i(4);
		r.i(4);
		int start = r.i(4), count = r.i(4);
		String keyword = r.s(r.i(4)).trim();
		List<Book> list = new ArrayList<Book>();
		if (sub == 15 && !store.codes.containsKey(keyword)) {
			return new Out(r, 20).done();
		}
		for (Book b : store.books.values()) {
			boolean match;
			switch (sub) {
			case 11:
				match = (busi == 0 || b.modules.contains(busi)) && (big == 0 || b.modules.contains(big))
						&& (kind == 0 || b.classId == kind);
				break;
			case 12:
				match = keyword.length() > 0 && matches(b, keyword);
				break;
			case 13:
				match = store.bought(u, b);
				break;
			case 14:
				match = b.id == start;
				break;
			case 15:
				match = ("," + store.codes.get(keyword) + ",").contains("," + b.id + ",");
				break;
			case 16:
			case 18:
				match = b.price == 0 && (sub == 16 || kind == 0 || b.classId == kind);
				break;
			default:
				match = sub == 17;
			}
			if (match) {
				list.add(b);
			}
		}
		if (sub == 14 && list.isEmpty()) {
			return new Out(r, 5).done();
		}
		if (sub == 16 || sub == 17) {
			list.sort(bySales());
		}
		boolean rising = sub == 13;
		int from = start <= 0 || sub == 14 ? 0 : rising ? start : list.size() - start + 1;
		List<Book> page = sub == 14 ? list : page(list, from, count);
		Out o = new Out(r, 0).i(list.size()).i(page.size());
		for (int i = 0; i < page.size(); i++) {
			record(o, page.get(i), u, sub, rising || sub == 14 ? from + i + 1 : list.size() - from - i);
		}
		return o.done();
	}

	/**
	 * A book record: code 8 (… i4 kind, publisher, class, unused; no iOS key) or code 57 (… i4
	 * format (0 page book, 1 PDF, 2 EPUB), class, the size of the book's download as small class,
	 * cover length; an empty iOS key).
	 */
	private void record(Out o, Book b, User u, int sub, int sortId) throws Exception {
		Order order = u == null ? null : store.order(u, b.id);
		boolean bought = store.bought(u, b);
		int coverLength = (int) new File(b.dir, "cover.png").length();
		o.i(b.id).s(b.originalId, 64).i(1).i(b.recommend).i(sub == 8 ? b.sales : sortId).i(b.width).i(b.height)
				.i(b.isNew, 1).s(b.isbn, 31).s(b.name, 64);
		if (sub == 8) {
			o.i(b.kind).i(b.publisher).i(b.classId).i(coverLength);
		} else {
			o.i(b.format).i(b.classId).i(usFile(b).length).i(coverLength);
		}
		o.i(bought ? 1 : 0).i(b.referencePrice).i(b.price).s(b.author, 64).s(b.translator, 64).s(b.otherInfo, 32)
				.s(b.time, 15).s(bought ? order.time : "", 15).s(store.publisherName(b), 64);
		if (sub != 8) {
			o.s("", 64);
		}
		o.l(b.intro);
	}

	private static List<Book> page(List<Book> list, int start, int count) {
		int from = Math.min(Math.max(start, 0), list.size());
		int to = count > 0 ? Math.min(list.size(), from + count) : list.size();
		return list.subList(from, to);
	}

	private static Comparator<Book> bySales() {
		return (a, b) -> b.sales != a.sales ? b.sales - a.sales : a.id - b.id;
	}

	private boolean matches(Book b, String keyword) {
		String k = keyword.toLowerCase();
		for (String field : new String[] { b.name, b.author, b.intro, store.publisherName(b) }) {
			if (field != null && field.toLowerCase().contains(k)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 19: i4 buy type, channel, book, sum; i32 serial; i4 price, discount. Recorded unpaid, at
	 * the catalog's price.
	 */
	private byte[] order(In r, User u) {
		if (u == null) {
			return new Out(r, 1).done();
		}
		r.i(4);
		r.i(4);
		Book b = store.books.get(r.i(4));
		if (b == null) {
			return new Out(r, 5).done();
		}
		synchronized (store) {
			if (store.bought(u, b)) {
				return new Out(r, 6).done();
			}
			store.addOrder(u, b, b.price);
		}
		return new Out(r, 0).done();
	}

	/** 50: i4 product type, s64 original book id; @120 status, 0 = paid (or free). */
	private byte[] buyState(In r, User u) {
		if (u == null) {
			return new Out(r, 1).done();
		}
		r.i(4);
		String originalId = r.s(64);
		for (Book b : store.books.values()) {
			if (b.originalId.equals(originalId)) {
				return new Out(r, 0).at(120).i(store.owned(u, b) ? 0 : 1).done();
			}
		}
		return new Out(r, 5).done();
	}

	/** 41: the reader's settled orders newer than the version sent. */
	private byte[] buyRecords(In r, User u) {
		if (u == null) {
			return new Out(r, 1).done();
		}
		int version = r.i(4);
		List<Order> list = new ArrayList<Order>();
		synchronized (store) {
			for (Order o : store.orders) {
				if (o.user.equals(u.email) && (o.paid || o.code != null) && o.version > version) {
					list.add(o);
				}
			}
		}
		Out out = new Out(r, 0).i(list.size()).i(0);
		for (Order o : list) {
			Book b = store.books.get(o.book);
			out.i(store.orders.indexOf(o) + 1).i(o.version).i(Integer.parseInt(b.originalId)).i(o.code == null ? 1 : 2, 1)
					.i(b.id).i(o.price).s(o.time, 15).l(b.name);
		}
		return out.done();
	}

	/** 48: the reader's monthly subscriptions newer than the version sent. */
	private byte[] months(In r, User u) {
		if (u == null) {
			return new Out(r, 1).done();
		}
		int version = r.i(4);
		List<String[]> list = new ArrayList<String[]>();
		for (String[] m : store.months) {
			if (m[1].equals(u.email) && Integer.parseInt(m[2]) > version) {
				list.add(m);
			}
		}
		Out o = new Out(r, 0).i(list.size()).i(0);
		for (String[] m : list) {
			o.i(Integer.parseInt(m[0])).i(Integer.parseInt(m[2])).s(m[3], 15).s(m[4], 15);
		}
		return o.done();
	}

	/** 65: s16 redemption code; unlocks its books for the reader, once. */
	private byte[] redeem(In r, User u) {
		if (u == null) {
			return new Out(r, 1).done();
		}
		String code = r.s(16);
		synchronized (store) {
			if (!store.codes.containsKey(code)) {
				return new Out(r, 20).done();
			}
			if (store.usedCodes.containsKey(code)) {
				return new Out(r, 21).done();
			}
			store.usedCodes.put(code, u.email);
			for (String id : store.codes.get(code).split(",")) {
				Order o = store.addOrder(u, store.books.get(Integer.parseInt(id.trim())), 0);
				o.code = code;
				store.settle(o);
			}
		}
		return new Out(r, 0).done();
	}

	/**
	 * 20: i4 book, i4 page. The book's details (i4 id, bought, reserved; L intro; L contents;
	 * i4 n and n pictures, each i4 length + bytes) in pages: @52 last, @56 next page, @60 length,
	 * @64 the bytes, then 64 reserved bytes (the reader takes each page's @60 length from @64).
	 */
	private byte[] bookDetail(In r, User u) throws Exception {
		Book b = store.books.get(r.i(4));
		int page = r.i(4);
		if (b == null) {
			return new Out(r, 5).done();
		}
		Out d = new Out().i(b.id).i(store.bought(u, b) ? 1 : 0).i(0).l(b.intro).l(b.toc);
		List<byte[]> previews = Store.previews(b);
		d.i(previews.size());
		for (byte[] p : previews) {
			d.i(p.length).bytes(p);
		}
		byte[] all = d.done();
		int pages = (all.length + PREVIEW_PAGE - 1) / PREVIEW_PAGE;
		int from = Math.min(Math.max(page, 0), pages - 1) * PREVIEW_PAGE, n = Math.min(PREVIEW_PAGE, all.length - from);
		byte[] part = new byte[n];
		System.arraycopy(all, from, part, 0, n);
		boolean last = from + n >= all.length;
		return new Out(r, 0).i(last ? 1 : 0).i(last ? 0 : from / PREVIEW_PAGE + 1).i(n).bytes(part).bytes(new byte[64])
				.done();
	}

	/** A chunk of a picture: @52 last (1), @56 next index, @60 length, @64 the bytes. */
	private byte[] chunk(In r, byte[] data, int index) {
		int from = Math.min(Math.max(index, 0) * CHUNK, data.length), n = Math.min(CHUNK, data.length - from);
		byte[] part = new byte[n];
		System.arraycopy(data, from, part, 0, n);
		boolean last = from + n >= data.length;
		return new Out(r, 0).i(last ? 1 : 0).i(index + 1).i(n).bytes(part).done();
	}

	private byte[] picture(In r, int picId) throws Exception {
		byte[] p = store.picture(picId);
		return p == null ? new Out(r, 5).done() : chunk(r, p, r.i(4));
	}

	private int adPicture(int adId) {
		for (String[] a : store.ads) {
			if (Integer.parseInt(a[0]) == adId) {
				return Integer.parseInt(a[12]);
			}
		}
		return 0;
	}

	/** 32: i4 width, height, newest version held, publisher (0 = all); the newer ads. */
	private byte[] ads(In r) {
		r.i(4);
		r.i(4);
		int version = r.i(4), publisher = r.i(4);
		List<String[]> list = new ArrayList<String[]>();
		for (String[] a : store.ads) {
			if (Integer.parseInt(a[2]) > version && (publisher == 0 || Integer.parseInt(a[7]) == publisher)) {
				list.add(a);
			}
		}
		Out o = new Out(r, 0).i(list.size());
		for (String[] a : list) {
			o.i(Integer.parseInt(a[0])).i(Integer.parseInt(a[1]), 1);
			for (int k = 2; k <= 9; k++) {
				o.i(Integer.parseInt(a[k]));
			}
			o.s(a[10], 15).s(a[11], 15).l(a[13]);
		}
		return o.done();
	}

	/** 37: @56 i4 length, @60 i1 publishers, i1 classes, then the publishers and the classes. */
	private byte[] publishersAndClasses(In r) throws Exception {
		Out d = new Out();
		List<Module> publishers = children(1113);
		d.i(publishers.size(), 1).i(store.classes.size(), 1);
		for (Module m : publishers) {
			byte[] icon = store.picture(m.picId);
			d.i(m.id, 2).s(m.name, 32).i(icon == null ? 0 : icon.length);
		}
		for (String[] c : store.classes) {
			d.i(Integer.parseInt(c[0]), 2).i(Integer.parseInt(c[1]), 2).s(c[2], 32);
		}
		byte[] data = d.done();
		return new Out(r, 0).i(0).i(data.length).bytes(data).done();
	}

	/**
	 * 55: i4 parent, i4 relation. Relation 1: the classes under the parent, relation 99: the
	 * classes of the parent publisher's books, both as 72-byte records (i4 id, s64 name, i4 book
	 * count); else the modules under the parent as 336-byte records.
	 */
	private byte[] modules(In r) {
		int parent = r.i(4), relation = r.i(4);
		if (relation == 1 || relation == 99) {
			List<Out> rows = new ArrayList<Out>();
			for (String[] c : store.classes) {
				int id = Integer.parseInt(c[0]), n = 0;
				for (Book b : store.books.values()) {
					n += b.classId == id && (relation == 1 || b.publisher == parent) ? 1 : 0;
				}
				if (relation == 1 ? Integer.parseInt(c[1]) == parent : n > 0) {
					rows.add(new Out().i(id).s(c[2], 64).i(n));
				}
			}
			Out o = new Out(r, 0).i(rows.size());
			rows.forEach(row -> o.bytes(row.done()));
			return o.done();
		}
		List<Module> list = children(parent);
		Out o = new Out(r, 0).i(list.size());
		for (Module m : list) {
			o.i(m.id).s(m.name, 64).s(m.title, 256).i(m.type).i(m.status).i(m.picId);
		}
		return o.done();
	}

	private List<Module> children(int parent) {
		List<Module> list = new ArrayList<Module>();
		for (Module m : store.modules.values()) {
			if (m.parent == parent) {
				list.add(m);
			}
		}
		return list;
	}

	/** 56: i4 module; its items: i4 order, type, picture, sound, video, book; L url, summary, text, title. */
	private byte[] news(In r) {
		String module = String.valueOf(r.i(4));
		List<String[]> list = new ArrayList<String[]>();
		for (String[] n : store.news) {
			if (n[0].equals(module)) {
				list.add(n);
			}
		}
		list.sort(Comparator.comparingInt(n -> Integer.parseInt(n[1])));
		Out o = new Out(r, 0).i(list.size());
		for (String[] n : list) {
			o.i(Integer.parseInt(n[1])).i(Integer.parseInt(n[2])).i(Integer.parseInt(n[3])).i(0).i(0)
					.i(Integer.parseInt(n[4])).l(n[5]).l(n[6]).l(n[7]).l(n[8]);
		}
		return o.done();
	}

	/**
	 * 153 (heartbeat, and the login's version check): six versions at 52-72, @76 the newest
	 * client version when newer than the one sent (else 0), @80 L its download address. Both
	 * requests end with the four client version bytes.
	 */
	private byte[] versions(In r) {
		r.at(r.b.length - 4);
		int client = 0;
		for (int k = 0; k < 4; k++) {
			client = client * 10 + r.i(1);
		}
		int latest = 0;
		for (String part : store.settings.getProperty("client.latest", "0.0.0.0").split("\\.")) {
			latest = latest * 10 + Integer.parseInt(part);
		}
		boolean newer = latest > client;
		return new Out(r, 0).i(store.version("jingpin")).i(store.version("linggan")).i(store.adVersion())
				.i(store.version("daxiaolei")).i(store.version("zhuanti")).i(store.version("zhuantiDetail"))
				.i(newer ? latest : 0).l(newer ? store.settings.getProperty("client.url") : "").done();
	}

	/** 22 suggestion (4×i1 version, L text), 25 app use log, 49 book click log: kept in memory. */
	private byte[] log(In r, int code) {
		StringBuilder entry = new StringBuilder(String.valueOf(code));
		if (code == 22) {
			r.i(4);
			entry.append('|').append(r.l());
		} else {
			int n = r.i(4);
			for (int i = 0; i < n && r.left() > 0; i++) {
				entry.append('|').append(r.s(64));
				if (code == 25) {
					entry.append(',').append(r.s(15)).append(',').append(r.s(15)).append(',').append(r.s(15));
				} else {
					entry.append(',').append(r.s(2)).append(',').append(r.s(15)).append(',').append(r.i(4));
				}
			}
		}
		synchronized (store) {
			store.logs.add(entry.toString());
		}
		return new Out(r, 0).done();
	}
}
