package com.norsator.symmetric;

import com.norsator.symmetric.console.authentication.OAuth2Servlet;
import com.norsator.symmetric.console.authentication.SamlServlet;
import com.norsator.symmetric.console.ui.AppServlet;
import com.norsator.symmetric.security.RestApiKeyFilter;
import com.vaadin.flow.spring.SpringServlet;
import com.vaadin.flow.spring.annotation.EnableVaadin;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
@EnableVaadin("com.norsator.symmetric")
public class SymmetricBootConfig {
    
    /**
     * Runs when the servlet context starts, before any servlet loads. The values it sets apply to
     * the whole context, so every servlet in this server can read them.
     */
    @Bean
    ServletContextInitializer proServletContextInitializer() {
        return new ServletContextInitializer() {

            @Override
            public void onStartup(ServletContext servletContext) throws ServletException {
                servletContext.setInitParameter("productionMode", "false");

                servletContext.setInitParameter("deploymentType", "professional");
                // The console and the engines run in this one server, so Startup Parameters edits
                // the engine's properties.
                servletContext.setInitParameter("multiServerMode", "true");
            }
        };
    }    

    @Bean
    @DependsOn("symmetricServlet")
    ServletRegistrationBean<SpringServlet> appServlet() {
        ServletRegistrationBean<SpringServlet> bean = new ServletRegistrationBean<>(new AppServlet());
        bean.setName("appServlet");
        bean.addInitParameter("widgetset", "com.norsator.symmetric.console.ui.widgetset.ConsoleWidgetSet");
        bean.addUrlMappings("/app/*", "/VAADIN/*");
        // Load-on-startup 2, 3 and 4 start the app, SAML and OAuth2 servlets in that order when
        // the server starts, not on their first request. Lower numbers start first.
        bean.setLoadOnStartup(2);
        // Without this flag the servlet cannot begin asynchronous processing on the requests it
        // handles.
        bean.setAsyncSupported(true);
        return bean;
    }

    @Bean
    @DependsOn("symmetricServlet")
    ServletRegistrationBean<SamlServlet> samlServlet() {
        ServletRegistrationBean<SamlServlet> bean = new ServletRegistrationBean<>(new SamlServlet());
        bean.setName("samlServlet");
        bean.addUrlMappings("/saml/*");
        bean.setLoadOnStartup(3);

        return bean;
    }
    
    @Bean
    @DependsOn("symmetricServlet")
    FilterRegistrationBean<RestApiKeyFilter> restApiKeyFilter() {
        FilterRegistrationBean<RestApiKeyFilter> bean = new FilterRegistrationBean<RestApiKeyFilter>();
        bean.setFilter(new RestApiKeyFilter());
        bean.addInitParameter("enabled", "true");
        bean.addUrlPatterns("/api/*");
        bean.setOrder(1);
        return bean;
    }

    @Bean
    @DependsOn("symmetricServlet")
    ServletRegistrationBean<OAuth2Servlet> oAuth2Servlet() {
        ServletRegistrationBean<OAuth2Servlet> bean = new ServletRegistrationBean<>(new OAuth2Servlet());
        bean.setName("oAuth2Servlet");
        bean.addUrlMappings("/openid/*");
        bean.setLoadOnStartup(4);
        return bean;
    }    

}
