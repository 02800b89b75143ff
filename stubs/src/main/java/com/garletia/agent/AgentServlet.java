// Stands in for the Tcat agent (the management web app at /agent of a managed Tomcat); not the real agent.
package com.garletia.agent;

import com.caucho.hessian.server.HessianSkeleton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * POST /pair (the console's PEM certificate; over HTTP, AJP or HTTPS), POST /unpair and POST /remoting/&lt;Service&gt;
 * (both only over HTTPS with the paired console's certificate), and the Tomcat manager's text commands at
 * /manager/&lt;command&gt; (GET, or PUT with a WAR; also only for the paired console).
 */
public class AgentServlet extends HttpServlet {

    private final Log log = LogFactory.getLog(getClass());

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Agent agent = (Agent) getServletContext().getAttribute(Agent.class.getName());
        String path = req.getPathInfo();

        if ("/pair".equals(path)) {
            pair(agent, req, resp);
        } else if (!isPairedConsole(agent, req)) {
            answer(resp, HttpServletResponse.SC_FORBIDDEN, "Only the paired console may call this over HTTPS");
        } else if ("/unpair".equals(path)) {
            agent.getConsoleCertificateFile().delete();
            answer(resp, HttpServletResponse.SC_OK, "OK");
        } else if (path != null && path.startsWith("/remoting/")) {
            HessianSkeleton service = agent.getService(path.substring("/remoting/".length()));
            if (service == null) {
                answer(resp, HttpServletResponse.SC_NOT_FOUND, "No service at " + path);
                return;
            }
            resp.setContentType("x-application/hessian");
            try {
                service.invoke(req.getInputStream(), resp.getOutputStream());
            } catch (Exception e) {
                throw new ServletException(e);
            }
        } else {
            answer(resp, HttpServletResponse.SC_NOT_FOUND, "Nothing at " + path);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        doPut(req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Agent agent = (Agent) getServletContext().getAttribute(Agent.class.getName());
        String path = req.getPathInfo();
        if (path == null || !path.startsWith("/manager/")) {
            answer(resp, HttpServletResponse.SC_NOT_FOUND, "Nothing at " + path);
        } else if (!isPairedConsole(agent, req)) {
            answer(resp, HttpServletResponse.SC_FORBIDDEN, "Only the paired console may call this over HTTPS");
        } else {
            answer(resp, HttpServletResponse.SC_OK, agent.getManager().invoke(path.substring("/manager".length()),
                    req.getParameter("path"), "true".equals(req.getParameter("update")), req.getInputStream()));
        }
    }

    private void pair(Agent agent, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        File certificateFile = agent.getConsoleCertificateFile();
        if (certificateFile.exists()) {
            answer(resp, HttpServletResponse.SC_CONFLICT, "ALREADY_PAIRED");
            return;
        }
        byte[] pem = IOUtils.toByteArray(req.getInputStream());
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem));
        } catch (GeneralSecurityException e) {
            log.warn("Pairing refused: the request holds no certificate", e);
            answer(resp, HttpServletResponse.SC_BAD_REQUEST, "PAIRING_ERROR " + e.getMessage());
            return;
        }
        FileUtils.writeByteArrayToFile(certificateFile, pem);

        resp.setHeader("Tcat-Agent", Agent.VERSION);
        answer(resp, HttpServletResponse.SC_OK, "OK https://" + req.getServerName() + ":" + agent.getHttpsPort()
                + req.getContextPath());
    }

    private boolean isPairedConsole(Agent agent, HttpServletRequest req) throws IOException {
        X509Certificate[] chain = (X509Certificate[]) req.getAttribute("javax.servlet.request.X509Certificate");
        File certificateFile = agent.getConsoleCertificateFile();
        if (!req.isSecure() || chain == null || chain.length == 0 || !certificateFile.exists()) {
            return false;
        }
        InputStream in = new FileInputStream(certificateFile);
        try {
            Certificate paired = CertificateFactory.getInstance("X.509").generateCertificate(in);
            return paired.equals(chain[0]);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    private void answer(HttpServletResponse resp, int status, String text) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/plain");
        resp.getWriter().print(text);
    }
}
