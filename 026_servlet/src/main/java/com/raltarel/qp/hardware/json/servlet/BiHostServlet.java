/*
 * Answers GET requests with a JSON object holding the url stored for id 'bi' in the applications
 * table, reached through the JNDI data source jdbc/qp_central, plus the IP address and port that
 * URL resolves to. doGet calls getBiHost, which opens a connection through getConnection and
 * closes it in a finally block. If the lookup fails, the error is logged and both values stay
 * empty.
 */
package com.raltarel.qp.hardware.json.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This servlet gets Bi URL from database 
 * 		and its ip and returns both as JSON.
 *
 */
public class BiHostServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(BiHostServlet.class);

	/**
	 * Keys of the JSON object written by doGet.
	 */
	public static final String BASE_URL = "baseURL";
	public static final String BASE_HOST = "baseHost";

	private ObjectMapper objectMapper;
	
	public BiHostServlet() {
        super();
        objectMapper = new ObjectMapper();
    }

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String baseURL = "";
		String baseHost = "";
		try {
			log.debug("Fetching Bi host ...");
			baseURL = getBiHost(req.getParameterMap());
		} catch (Exception x) {
			// Both database and naming failures land here, so the response is still sent, with an
			// empty baseURL and baseHost.
			log.error("Error fetching Bi host.", x);
		}
		
		boolean isExternalURL = baseURL.toLowerCase().indexOf("http://") == 0 || baseURL.toLowerCase().indexOf("https://") == 0;
		if (isExternalURL) {
			URL url = new URL(baseURL);
			String hostName = url.getHost();
			// fall back to the protocol's default port when the URL has none
			String port = Integer.toString(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
			// An unresolvable host throws UnknownHostException out of doGet, since it is outside
			// the try block.
			InetAddress address = InetAddress.getByName(hostName);
			String ip = address.getHostAddress();
			// For example, an https URL with no port yields the resolved address followed by
			// ":443".
			baseHost = ip + ":" + port;
		}
		
		Map<String, String> responseMap = new HashMap<String, String>();
		responseMap.put(BASE_URL, baseURL);
		responseMap.put(BASE_HOST, baseHost);
		
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("application/json");
		resp.getWriter().print(objectMapper.writeValueAsString(responseMap));
	}

    private String getBiHost(Map<String, String[]> parameterMap) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String baseURL = "";
		String sql = "SELECT"
						+ "  url "
					+ "FROM"
						+ " applications where id='bi'";

		try {
			conn = getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// If several rows match, the last one read wins; no rows leaves the empty string.
			while (rs.next()) {
				baseURL = rs.getString("url");
			}
		}
		catch (SQLException x) {
			throw new SQLException(x);
		}
		finally {
			// Resources are closed in reverse order of opening; the null checks cover failures
			// before each was created.
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			if (conn != null) conn.close();
		}
		return baseURL;
	}	

	private Connection getConnection() throws NamingException, SQLException {
		InitialContext initialContext = new javax.naming.InitialContext();
		// The data source is looked up afresh on every call.
		DataSource dataSource = (DataSource)initialContext.lookup("jdbc/qp_central");
		return dataSource.getConnection();
	}
}
