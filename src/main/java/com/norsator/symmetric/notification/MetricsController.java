/*
 * Serves GET /metrics by writing the Prometheus text exposition of a shared meter registry into
 * the response. Each request first binds the holder to the Prometheus factory, then scrapes the
 * registry reached through the holder's static registry field.
 */
package com.norsator.symmetric.notification;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller("prometheusController")
public class MetricsController {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Both objects are created per controller instance, but the registry scraped below is reached
     * through a static field, so it is shared beyond this instance.
     */
    MeterRegistryHolder registryHolder = new MeterRegistryHolder();
    PrometheusMeterRegistryFactory registryFactory = new PrometheusMeterRegistryFactory();

    @Operation(summary = "Supply metrics for Prometheus")
    @RequestMapping(value = "/metrics", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    protected void scrapeMetrics(final HttpServletResponse resp) throws IOException {
        resp.setStatus(200);
        // Prometheus text exposition format version 0.0.4, which scrapers read from this content
        // type.
        resp.setContentType("text/plain; version=0.0.4; charset=utf-8");

        // Bind the registry holder to the Prometheus registry factory
        registryHolder.bind(registryFactory);

        // Try-with-resources closes the response writer once the scrape has been written and
        // flushed.
        try (Writer writer = resp.getWriter()) {
            MeterRegistryHolder.registry.getRegistry().scrape(writer);
            writer.flush();
        }
    }
}
