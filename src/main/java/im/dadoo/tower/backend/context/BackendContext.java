package im.dadoo.tower.backend.context;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(value = "im.dadoo.tower.backend")
public class BackendContext {

}
