/*
 * Builds the CRM web service's SOAP requests and sends them. Each Build method passes a service
 * method name and alternating parameter name/value pairs to createRequest, which puts the
 * mobileAppGuid string resource first. Callers then hand the resulting SoapRequest to SoapCall,
 * which posts a SOAP 1.1 envelope to the service_url resource and wraps either the reply or the
 * error in a SoapResponse. Both resources are read through MyApplication's context on every call,
 * so that context must be available before any request is built or sent.
 */
package com.lorvozo.mobilecrmclient.soap;

import android.content.Context;

import com.lorvozo.mobilecrmclient.AppUtils;
import com.lorvozo.mobilecrmclient.MyApplication;
import com.lorvozo.mobilecrmclient.bussinessobjects.Order;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Builds the requests of the CRM service's methods and calls the service (SOAP 1.1) at the
 * service_url string resource. Every request's first parameter is the app's mobileAppGuid.
 */
public class SoapUtils {
	/**
	 * Each request object uses this namespace. The SOAP action sent with a call is this namespace
	 * followed by the method name, for example the namespace plus "GetSales".
	 */
	public static final String NAMESPACE = "http://tempuri.org/";
	/**
	 * Transport timeout in milliseconds, 30 seconds, passed to HttpTransportSE.
	 */
	private static final int TIMEOUT = 30000;

	// Never throws: transport errors, faults and bad replies end up in _errMsg.
	public static SoapResponse SoapCall(SoapRequest req) {
		SoapResponse retVal = new SoapResponse();
		try {
			// The lookup sits inside the try, so a missing resource or context also ends up in
			// _errMsg instead of escaping.
			String url = getString("service_url");
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.setOutputSoapObject(req._request);
			new HttpTransportSE(url, TIMEOUT).call(NAMESPACE + req._methodName,
					envelope);
			// A reply that is neither a SoapObject nor a SoapPrimitive leaves both fields and
			// _errMsg null. Callers then see a successful call that carries no data.
			Object response = envelope.getResponse();
			if (response instanceof SoapObject)
				retVal._responseObject = (SoapObject) response;
			else if (response instanceof SoapPrimitive)
				retVal._responsePrimitive = (SoapPrimitive) response;
		} catch (Exception e) {
			// Some exceptions carry no message. Using the class name keeps _errMsg non-null, so a
			// failed call is never taken for a successful one.
			retVal._errMsg = e.getMessage() != null ? e.getMessage() : e
					.getClass().getName();
		}

		return retVal;
	}

	private static String getString(String name) {
		Context context = MyApplication.getAppContext();
		return context.getString(AppUtils.getRes("string", name));
	}

	// The method's request with mobileAppGuid first, then the given name/value pairs (null values
	// are not sent).
	private static SoapRequest createRequest(String methodName,
			Object... params) {
		SoapObject request = new SoapObject(NAMESPACE, methodName);
		request.addProperty("mobileAppGuid", getString("mobileAppGuid"));
		// The loop condition stops before an unpaired last element. For example, three params add
		// one property and drop the third.
		for (int i = 0; i + 1 < params.length; i += 2)
			request.addProperty((String) params[i], params[i + 1]);

		return new SoapRequest(methodName, request);
	}

	public static SoapRequest BuildUseCouponRequest(String customerId,
			int couponId) {
		return createRequest("UseCoupon", "customerId", customerId,
				"couponId", couponId);
	}

	public static SoapRequest BuildMessagesSoapRequest(String customerId,
			long lastUpdate) {
		return createRequest("GetMessages", "customerId", customerId,
				"lastUpdate", lastUpdate);
	}

	public static SoapRequest BuildSendInfoSoapRequest(String customerId,
			String name, String phone, String email) {
		return createRequest("SendInfo", "customerId", customerId, "name",
				name, "phone", phone, "email", email);
	}

	public static SoapRequest BuildGetOrdersSoapRequest(String customerId,
			long lastUpdate) {
		return createRequest("GetOrders", "customerId", customerId,
				"lastUpdate", lastUpdate);
	}

	public static SoapRequest BuildOpenCustomerOrderRequest(String customerId,
			Order order) {
		return createRequest("OpenCustomerOrder", "customerId", customerId,
				"order", order.getOrderAsSoapObject(NAMESPACE, "order"));
	}

	public static SoapRequest BuildGetGeneralInfoSoapRequest(long lastUpdate) {
		return createRequest("GetGeneralInfo", "lastUpdate", lastUpdate);
	}

	public static SoapRequest BuildGetApearenceSoapRequest(long lastUpdate) {
		return createRequest("GetApearence", "lastUpdate", lastUpdate);
	}

	public static SoapRequest BuildUpdateAppVersionRequest(String customerId) {
		// The version comes from AppUtils when the request is built, not from a parameter.
		return createRequest("UpdateAppVersion", "customerId", customerId,
				"appVersion", AppUtils.getAppVersion());
	}

	public static SoapRequest BuildGetCustomerLevelPermissionSoapRequest(
			String customerId) {
		return createRequest("GetCustomerLevelPermission", "customerId",
				customerId);
	}

	public static SoapRequest BuildGetModulesByCustomerIdSoapRequest(
			String customerId, long lastUpdate) {
		return createRequest("GetModulesByCustomerId", "customerId",
				customerId, "lastUpdate", lastUpdate);
	}

	public static SoapRequest BuildCategorySoapRequest(long lastUpdate) {
		return createRequest("GetCategories", "lastUpdate", lastUpdate);
	}

	// A null categoryId asks for the items of all categories.
	public static SoapRequest BuildItemsSoapRequest(Integer categoryId,
			long lastUpdate) {
		return createRequest("GetItems", "categoryId", categoryId,
				"lastUpdate", lastUpdate);
	}

	public static SoapRequest BuildGetCouponsRequest(String customerId,
			long lastUpdate) {
		return createRequest("GetCoupons", "customerId", customerId,
				"lastUpdate", lastUpdate);
	}

	public static SoapRequest BuildSalesSoapRequest(long lastUpdate) {
		return createRequest("GetSales", "lastUpdate", lastUpdate);
	}

	public static SoapRequest BuildMainItemsSoapRequest(long lastUpdate) {
		return createRequest("GetMainItems", "lastUpdate", lastUpdate);
	}

	public static SoapRequest BuildNewCustomerIdSoapRequest(String gcmId) {
		return createRequest("GetNewCustomerId", "gcmId", gcmId);
	}

	public static SoapRequest BuildRegCustomerIdSoapRequest(String customerId) {
		return createRequest("RegCustomerId", "customerId", customerId);
	}

	public static SoapRequest BuildGetProjectIdSoapRequest() {
		// No pairs are passed, so the request carries only mobileAppGuid.
		return createRequest("GetProjectId");
	}

	public static SoapRequest BuildRegGCMIdSoapRequest(String customerId,
			String gcmId) {
		return createRequest("RegGCMId", "customerId", customerId, "gcmId",
				gcmId);
	}

	public static SoapRequest BuildSendMessageSoapRequest(String customerId,
			String message) {
		return createRequest("SendMessage", "customerId", customerId,
				"message", message);
	}
}
