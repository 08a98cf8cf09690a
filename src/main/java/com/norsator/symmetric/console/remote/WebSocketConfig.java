/*
 * Registers ServerEndpoint as the Spring WebSocket handler at the "/control" path.
 * HttpSessionHandshakeInterceptor copies the HTTP session's attributes into the WebSocket
 * session's attributes during the handshake.
 */
package com.norsator.symmetric.console.remote;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.support.HttpSessionHandshakeInterceptor;

@EnableWebSocket
@Configuration
public class WebSocketConfig implements WebSocketConfigurer {

    @Override
    public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
        registry.addHandler(wsHandler(), "/control").addInterceptors(new HttpSessionHandshakeInterceptor());
    }
    
    @Bean
    public WebSocketHandler wsHandler() {
        return new ServerEndpoint();
    }
    
}
