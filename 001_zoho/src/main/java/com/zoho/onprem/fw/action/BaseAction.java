package com.zoho.onprem.fw.action;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

abstract class BaseAction extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(BaseAction.class.getName());

    @Override
    protected final void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        long startTime = System.currentTimeMillis();
        try {
            execute(req, resp);
        }
        catch (ServletException | IOException exception) {
            throw exception;
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
        finally {
            long timeTaken = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime);
            LOGGER.log(Level.INFO, "Time taken to complete the Base Action request -> {0}", timeTaken);
        }
    }

    abstract void execute(HttpServletRequest req, HttpServletResponse actualResp) throws Exception;

    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse actualResp) throws ServletException, IOException {
        //do nothing cause this method must not be used. Rather "execute" must be used.
    }

    @Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse actualResp) throws ServletException, IOException {
        //do nothing cause this method must not be used. Rather "execute" must be used.
    }

    @Override
    protected final void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        //do nothing cause this method must not be used. Rather "execute" must be used.
    }

    @Override
    protected final void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        //do nothing cause this method must not be used. Rather "execute" must be used.
    }

    @Override
    protected final void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        //do nothing cause this method must not be used. Rather "execute" must be used.
    }

    @Override
    protected final void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        //do nothing cause this method must not be used. Rather "execute" must be used.
    }

    @Override
    protected final void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        //do nothing cause this method must not be used. Rather "execute" must be used.
    }
}
