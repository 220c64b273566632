/*
 * Stand-in for the host's servlet: answers protocol requests (POST, protocol=<name>) with the registered handlers and
 * serves the host's loading page.
 */
package com.zalrito.mobilitylab.servlets;

import com.zalrito.common.util.Log;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocol;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolException;
import com.zalrito.mobilitylab.cs.modelproviders.ModelProtocolHandler;
import com.zalrito.mobilitylab.handshake.JvmClientRegistryScanner;
import com.zalrito.mobilitylab.views.ViewBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MobilityLabServlet extends HttpServlet {
	private static final String LOADING_PAGE = "<!DOCTYPE html><html><body><p>Loading…</p></body></html>";

	private static ViewBase view;

	/**
	 * The open view.
	 */
	public static ViewBase getView() {
		return view;
	}

	public static void setView(ViewBase openView) {
		view = openView;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (!"/html/loading.html".equals(request.getPathInfo())) {
			sendErrorResponse(response, null, HttpServletResponse.SC_NOT_FOUND, "Not found: " + request.getPathInfo());
			return;
		}
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().write(LOADING_PAGE);
	}

	/**
	 * Answers the handler's string (empty for null), or its error message with status 500.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String protocol = request.getParameter("protocol");
		ModelProtocolHandler handler = null;
		try {
			handler = JvmClientRegistryScanner.getHandler(ModelProtocol.valueOf(protocol));
		} catch (IllegalArgumentException | NullPointerException e) {
			// no such protocol
		}
		if (handler == null) {
			sendErrorResponse(response, null, HttpServletResponse.SC_NOT_FOUND, "No handler for protocol " + protocol);
			return;
		}
		try {
			String answer = handler.processRequest(request.getParameterMap());
			response.setContentType("application/json;charset=utf-8");
			response.getWriter().write(answer == null ? "" : answer);
		} catch (ModelProtocolException e) {
			sendErrorResponse(response, e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}

	protected void sendErrorResponse(HttpServletResponse response, Exception e, int status, String message)
			throws IOException {
		if (e != null) {
			Log.getInstance().logError(message, e.getCause() == null ? e : e.getCause());
		}
		response.setStatus(status);
		response.setContentType("text/plain;charset=utf-8");
		response.getWriter().write(message);
	}

	protected void serveUrl(HttpServletResponse response, URL url) throws IOException {
		response.setContentType(URLConnection.guessContentTypeFromName(url.getPath()));
		try (InputStream in = url.openStream()) {
			in.transferTo(response.getOutputStream());
		}
	}
}
