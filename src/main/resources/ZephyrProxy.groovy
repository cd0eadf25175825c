import com.privomex.httputils.HttpResp
import com.privomex.httputils.HttpUtils
import org.apache.commons.lang.StringEscapeUtils

/**
 * Records test statuses on the Zephyr server whose address is the system property zephyr.url,
 * one small XML document per test posted to its /testcases, and fails on any answer but 200.
 */
class ZephyrProxy {

	void synchTestCases(Integer releaseId, String buildId, Map<String, String> statuses) {
		HttpUtils http = new HttpUtils()
		String endpoint = System.getProperty("zephyr.url") + "/testcases"
		statuses.each { String testName, String status ->
			String xml = "<testcaseStatus><release>${releaseId}</release>" +
					"<build>${StringEscapeUtils.escapeXml(buildId)}</build>" +
					"<testName>${StringEscapeUtils.escapeXml(testName)}</testName><status>${status}</status></testcaseStatus>"
			HttpResp response = http.doPost(xml, endpoint)
			if (response.statusCode != 200) {
				throw new IllegalStateException("Zephyr did not record ${testName} = ${status} at ${endpoint}: " +
						"${response.statusCode} ${response.responseBodyAsString}")
			}
			println "${testName} = ${status}"
		}
	}
}
