/*
 * Maps HTTP requests onto ConfigSo: POSTs write one common or per-application key/value pair taken
 * from request parameters, and GETs return all stored pairs of one scope as the response body.
 * Each handler turns the service result into a status: a false write becomes 400 and a null map
 * becomes 503. The application name comes from the {appName} URI template variable, which Spring
 * MVC stores on the request before the handler runs.
 */
package im.dadoo.tower.backend.controller;

import im.dadoo.tower.backend.so.ConfigSo;

import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.HandlerMapping;

/**
 * <pre>
 * im.dadoo.tower.backend.controller.ConfigController
 * </pre>
 *
 */
@Controller
public class ConfigController {

    ////////////////////////////////////////////////////////// fields definition
    @Resource
    private ConfigSo configSo;

    ////////////////////////////////////////////////////////// main logic
    @RequestMapping(value = "/config/common", method = RequestMethod.POST)
    public void insertCommon(HttpServletRequest request, HttpServletResponse response) {
        // Parameters may come from the query string or a form body; a missing one is null, which
        // ConfigSo rejects, so the response is 400.
        String key = request.getParameter("key");
        String value = request.getParameter("value");

        if (this.configSo.insertCommon(key, value)) {
            response.setStatus(HttpStatus.OK.value());
        } else {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
        }
    }

    @RequestMapping(value = "/config/custom/{appName}", method = RequestMethod.POST)
    public void insertCustom(HttpServletRequest request, HttpServletResponse response) {
        // Spring MVC places the matched path variables in this request attribute, so POST
        // /config/custom/shop yields appName "shop".
        @SuppressWarnings("unchecked")
        Map<String, String> uriVariables = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        String appName = uriVariables.get("appName");
        String key = request.getParameter("key");
        String value = request.getParameter("value");

        if (this.configSo.insertCustom(appName, key, value)) {
            response.setStatus(HttpStatus.OK.value());
        } else {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
        }
    }

    @ResponseBody
    @RequestMapping(value = "/config/common", method = RequestMethod.GET)
    public Object mapByCommon(HttpServletRequest request, HttpServletResponse response) {
        Map<String, String> r = this.configSo.mapByCommon();
        // A scope with nothing stored still gives a non-null empty map and a 200 response; only a
        // read failure in ConfigSo gives null.
        if (r != null) {
            response.setStatus(HttpStatus.OK.value());
        } else {
            response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
        }
        return r;
    }

    @ResponseBody
    @RequestMapping(value = "/config/custom/{appName}", method = RequestMethod.GET)
    public Object mapByCustom(HttpServletRequest request, HttpServletResponse response) {
        @SuppressWarnings("unchecked")
        Map<String, String> uriVariables = (Map<String, String>) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        String appName = uriVariables.get("appName");

        // The same status rule as mapByCommon applies, so an application with no stored keys
        // answers 200 with an empty map.
        Map<String, String> r = this.configSo.mapByCustom(appName);
        if (r != null) {
            response.setStatus(HttpStatus.OK.value());
        } else {
            response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
        }
        return r;
    }

}
