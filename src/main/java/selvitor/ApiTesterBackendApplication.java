/*
 * Starts the Spring Boot application, which picks up the configuration classes and controllers in
 * this package's subpackages.
 */
package selvitor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ApiTesterBackendApplication {
	public static void main(String[] args) {
		SpringApplication.run(ApiTesterBackendApplication.class, args);
	}
}
