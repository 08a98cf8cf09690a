package com.norsator.symmetric;

import org.norsator.symmetric.web.SymmetricServlet;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Starts the web console. The host engine's servlet is registered first: it puts the engine holder
 * in the servlet context and starts the engines, and every registration in SymmetricBootConfig
 * waits for it.
 */
@SpringBootApplication
public class SymmetricBoot {

    private static ApplicationContext applicationContext;

    public static void main(String[] args) {
        SpringApplication.run(SymmetricBoot.class, args);
    }

    /**
     * The application context is kept here as well, because AppServlet is built with its no-arg
     * constructor after this bean.
     */
    @Bean
    ServletRegistrationBean<SymmetricServlet> symmetricServlet(ApplicationContext context) {
        applicationContext = context;
        ServletRegistrationBean<SymmetricServlet> bean = new ServletRegistrationBean<>(new SymmetricServlet());
        bean.setName("symmetricServlet");
        bean.addUrlMappings("/sync/*", "/api/*");
        bean.setLoadOnStartup(1);
        return bean;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

}
