/*
 * Redirects a GET request for the site root to /app/, the path the application servlet is mapped
 * to, so visitors land in the console.
 */
package com.norsator.symmetric;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class RootRedirectController {

    @GetMapping("/")
    public RedirectView redirectToApp(RedirectAttributes attributes) {
        return new RedirectView("/app/");
    }

}
