/*
 * Serves one server profile as a zip download. The profile named by the serverProfileId request
 * parameter is exported into a temporary file, then streamed to the response in fixed-size chunks,
 * and the temporary file is deleted afterwards. The response is written directly, so the handler
 * returns no view.
 */
package com.garletia.tcat.impl;

import com.garletia.tcat.ServerProfile;
import com.garletia.tcat.ServerProfileManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class ServerProfileDownloadController extends AbstractController {
    private ServerProfileManager serverProfileManager;
    
    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String serverProfileId = ServletRequestUtils.getStringParameter(request, "serverProfileId", null);
        ServerProfile serverProfile = serverProfileManager.getServerProfile(serverProfileId);
        
        ServletOutputStream out = null;
        DataInputStream in = null;
        File tmpFile = null;
        try {
            // The temp file supplies a fresh path, which is handed to exportProfile; that call
            // returns the zip file that gets streamed.
            tmpFile = File.createTempFile("profile-" + serverProfile.getName(), "zip");
            File zip = serverProfileManager.exportProfile(serverProfile, tmpFile.getAbsolutePath());
            
            response.setContentType("application/zip");
            response.setCharacterEncoding("UTF-8");
            // Content length comes from the exported zip, cast to int because setContentLength
            // takes an int.
            response.setContentLength(((int)zip.length()));
            // Whitespace in the name becomes underscores, so a profile named "Dev Profile"
            // downloads as Dev_Profile.zip.
            response.setHeader("Content-Disposition", "attachment; filename=" + safeFileName(serverProfile.getName()) + ".zip");
            out = response.getOutputStream();
    
            // Copy the contents of the file to the output stream
            byte[] bbuf = new byte[8092];
            in = new DataInputStream(new FileInputStream(zip));
    
            int length;
            while ((length = in.read(bbuf)) != -1) {
                out.write(bbuf, 0, length);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            // The output is flushed and closed first, then the input is closed, and the temp file
            // is removed last; this runs even when copying throws.
            if (out != null) {
                out.flush();
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }

        // Returning null tells Spring MVC the response is already complete, so no view is
        // rendered.
        return null;
    }
     
    private String safeFileName(String name) {
        return name.replaceAll("\\s", "_");
    }

    public void setServerProfileManager(ServerProfileManager serverProfileManager) {
        this.serverProfileManager = serverProfileManager;
    }
}
