package crmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A small replacement of the business's CRM SOAP service, for running and testing the app on this
 * machine. SOAP 1.1 over HTTP on 127.0.0.1; the business's data (details, look, modules,
 * permissions, catalog, main items, welcome messages) comes from one XML data file, images from
 * images/ID.png beside it; customers, their messages, used coupons and orders are kept in memory.
 * Run: java -cp CLASSES crmserver.CrmServer [port (8095)] [data file (stubs/crm-server/data.xml)]
 */
public class CrmServer {
	static final String NS = "http://tempuri.org/";
	private final HttpServer _http;
	private final ExecutorService _pool = Executors.newCachedThreadPool();
	private final Element _data;
	private final File _dir;
	private final long _startTime = System.currentTimeMillis();
	private long _lastDate;
	private final Map<String, Customer> _customers = new HashMap<String, Customer>();

	static class Rec {
		long _date;
		String _xml;

		Rec(long date, String xml) {
			_date = date;
			_xml = xml;
		}
	}

	static class Customer {
		String _gcmId, _appVersion, _name, _phone, _email;
		boolean _reged;
		List<Rec> _messages = new ArrayList<Rec>();
		List<Rec> _orders = new ArrayList<Rec>();
		Set<String> _usedCoupons = new HashSet<String>();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
		start(port, args.length > 1 ? args[1] : "stubs/crm-server/data.xml");
		System.out.println("CRM server at http://127.0.0.1:" + port + "/CrmService.asmx");
	}

	public static CrmServer start(int port, String dataFile) {
		try {
			return new CrmServer(port, new File(dataFile));
		} catch (Exception e) {
			throw new IllegalStateException("CRM server not started: " + e, e);
		}
	}

	private CrmServer(int port, File dataFile) throws Exception {
		try (InputStream in = Files.newInputStream(dataFile.toPath())) {
			_data = parse(in);
		}
		_dir = dataFile.getAbsoluteFile().getParentFile();
		_http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_http.createContext("/", this::handle);
		_http.setExecutor(_pool);
		_http.start();
	}

	public void stop() {
		_http.stop(0);
		_pool.shutdownNow();
	}

	private void handle(HttpExchange ex) {
		int code = 200;
		String type = "text/xml; charset=utf-8";
		byte[] body;
		try {
			if ("GET".equals(ex.getRequestMethod())) {
				String q = ex.getRequestURI().getQuery();
				Matcher m = Pattern.compile("(^|&)imageId=(\\d+)").matcher(q == null ? "" : q);
				File f = m.find() ? new File(_dir, "images/" + Long.parseLong(m.group(2)) + ".png") : null;
				if (f != null && f.isFile()) {
					type = "image/png";
					body = Files.readAllBytes(f.toPath());
				} else {
					code = 404;
					type = "text/plain";
					body = "Not found".getBytes(StandardCharsets.UTF_8);
				}
			} else {
				String xml;
				try {
					xml = call(ex.getRequestBody());
				} catch (Exception e) {
					code = 500;
					xml = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
							+ esc(e.getMessage() != null ? e.getMessage() : e.toString())
							+ "</faultstring></soap:Fault>";
				}
				body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
						+ xml + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			}
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(code, body.length);
			ex.getResponseBody().write(body);
		} catch (Exception e) {
		} finally {
			ex.close();
		}
	}

	/** Answers one SOAP request: the MethodResponse element, or an exception for a fault. */
	private synchronized String call(InputStream in) throws Exception {
		List<Element> bodyKids = kids(child(parse(in), "Body"));
		if (bodyKids.isEmpty())
			throw new Exception("No method");
		Element req = bodyKids.get(0);
		String m = name(req);
		Map<String, Element> p = new HashMap<String, Element>();
		for (Element e : kids(req))
			p.put(name(e), e);
		if (!text(child(_data, "AppGuid")).equals(text(p.get("mobileAppGuid"))))
			throw new Exception("Wrong mobileAppGuid");

		StringBuilder r = new StringBuilder();
		Customer c;
		long lastUpdate = p.get("lastUpdate") == null ? 0 : Long.parseLong(text(p.get("lastUpdate")));
		switch (m) {
		case "GetProjectId":
			r.append(esc(text(child(_data, "ProjectId"))));
			break;
		case "GetNewCustomerId":
			c = new Customer();
			c._gcmId = text(p.get("gcmId"));
			for (Element w : kids(child(_data, "WelcomeMessages")))
				addMessage(c, text(w), false);
			String id = UUID.randomUUID().toString();
			_customers.put(id, c);
			r.append(id);
			break;
		case "RegCustomerId":
			customer(p)._reged = true;
			r.append(true);
			break;
		case "RegGCMId":
			customer(p)._gcmId = text(p.get("gcmId"));
			r.append(true);
			break;
		case "UpdateAppVersion":
			customer(p)._appVersion = text(p.get("appVersion"));
			r.append(true);
			break;
		case "GetGeneralInfo":
		case "GetApearence":
			inner(r, child(_data, m.substring(3)));
			break;
		case "GetCustomerLevelPermission":
			customer(p);
			inner(r, child(_data, "Permissions"));
			break;
		case "GetModulesByCustomerId":
			customer(p);
			inner(r, child(_data, "Models"));
			break;
		case "GetCategories":
		case "GetSales":
		case "GetMainItems":
			inner(r, child(_data, m.substring(3)));
			break;
		case "GetItems":
			String cat = p.get("categoryId") == null ? null : text(p.get("categoryId"));
			if (lastUpdate < _startTime)
				for (Element e : kids(child(_data, "Items")))
					if (cat == null || cat.equals(text(child(e, "CategoryId"))))
						write(r, e, "Item");
			break;
		case "GetCoupons":
			c = customer(p);
			for (Element e : kids(child(_data, "Coupons")))
				if (!c._usedCoupons.contains(text(child(e, "Id"))))
					write(r, e, "Coupon");
			break;
		case "GetMessages":
			for (Rec rec : customer(p)._messages)
				if (rec._date > lastUpdate)
					r.append(rec._xml);
			break;
		case "SendMessage":
			addMessage(customer(p), p.get("message") == null ? "" : p.get("message").getTextContent(), true);
			r.append(true);
			break;
		case "SendInfo":
			c = customer(p);
			c._name = text(p.get("name"));
			c._phone = text(p.get("phone"));
			c._email = text(p.get("email"));
			r.append(true);
			break;
		case "UseCoupon":
			c = customer(p);
			String couponId = text(p.get("couponId"));
			boolean exists = false;
			for (Element e : kids(child(_data, "Coupons")))
				exists |= text(child(e, "Id")).equals(couponId);
			r.append(exists && c._usedCoupons.add(couponId));
			break;
		case "OpenCustomerOrder":
			c = customer(p);
			Element order = p.get("order");
			boolean ok = order != null && !kids(child(order, "OrderedItems")).isEmpty();
			if (ok)
				c._orders.add(new Rec(nextDate(), write(new StringBuilder(), order, "Order").toString()));
			r.append(ok);
			break;
		case "GetOrders":
			for (Rec rec : customer(p)._orders)
				if (rec._date > lastUpdate)
					r.append(rec._xml);
			break;
		default:
			throw new Exception("Unknown method " + m);
		}
		return "<" + m + "Response xmlns=\"" + NS + "\"><" + m + "Result>" + r + "</" + m
				+ "Result></" + m + "Response>";
	}

	private Customer customer(Map<String, Element> p) throws Exception {
		Customer retVal = _customers.get(text(p.get("customerId")));
		if (retVal == null)
			throw new Exception("Unknown customer");
		return retVal;
	}

	private void addMessage(Customer c, String text, boolean fromCustomer) {
		long date = nextDate();
		c._messages.add(new Rec(date, "<Message><Date>" + date + "</Date><Text>" + esc(text)
				+ "</Text><FromCustomer>" + fromCustomer + "</FromCustomer></Message>"));
	}

	/** Now, but always later than the last date given, so dates are strictly increasing. */
	private long nextDate() {
		return _lastDate = Math.max(System.currentTimeMillis(), _lastDate + 1);
	}

	private static Element parse(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(in).getDocumentElement();
	}

	private static String name(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static List<Element> kids(Element e) {
		List<Element> retVal = new ArrayList<Element>();
		if (e != null)
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					retVal.add((Element) n);
		return retVal;
	}

	private static Element child(Element e, String name) {
		for (Element k : kids(e))
			if (name(k).equals(name))
				return k;
		return null;
	}

	private static String text(Element e) {
		return e == null ? null : e.getTextContent().trim();
	}

	/** Writes e as element `name` without namespaces: its child elements, or its trimmed text. */
	private static StringBuilder write(StringBuilder sb, Element e, String name) {
		sb.append('<').append(name).append('>');
		inner(sb, e);
		return sb.append("</").append(name).append('>');
	}

	private static void inner(StringBuilder sb, Element e) {
		List<Element> k = kids(e);
		if (k.isEmpty())
			sb.append(esc(text(e)));
		for (Element c : k)
			write(sb, c, name(c));
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
