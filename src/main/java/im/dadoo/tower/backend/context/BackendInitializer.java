/*
 * Boots the Spring MVC dispatcher servlet without a Servlet XML descriptor, building its web
 * context from BackendContext and serving every request path.
 */
package im.dadoo.tower.backend.context;

import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * <pre>
 * im.dadoo.tower.backend.context.BackendInitializer
 * </pre>
 *
 */
public class BackendInitializer extends AbstractAnnotationConfigDispatcherServletInitializer {

    ////////////////////////////////////////////////////////// main logic
    @Override
    protected Class<?>[] getRootConfigClasses() {
        // Null means no separate root context, so BackendContext alone holds all beans.
        return null;
    }

    @Override
    protected Class<?>[] getServletConfigClasses() {
        return new Class<?>[] {BackendContext.class};
    }

    @Override
    protected String[] getServletMappings() {
        return new String[] {"/"};
    }

}
