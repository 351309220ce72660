/*
 * Registers four Swagger UI beans for the WebFlux module into a DefaultListableBeanFactory, each
 * built by calling the matching factory method on the SwaggerConfig bean. Each static method names
 * the bean, declares its type and the factory method's parameter types, then gives an instance
 * supplier that passes the injected attributes, in order, to that method. SwaggerConfig is looked
 * up inside the supplier, so it must be resolvable when a bean is first created, not when these
 * methods run.
 */
package org.springdoc.webflux.ui;

import java.util.Optional;

import org.springdoc.core.SpringDocConfigProperties;
import org.springdoc.core.SwaggerUiConfigParameters;
import org.springdoc.core.SwaggerUiConfigProperties;
import org.springdoc.core.SwaggerUiOAuthProperties;
import org.springdoc.core.providers.ObjectMapperProvider;
import org.springdoc.core.providers.SpringWebProvider;
import org.springframework.aot.beans.factory.BeanDefinitionRegistrar;
import org.springframework.aot.beans.factory.InjectedElementAttributes;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public final class ContextBootstrapInitializer {
	
	public static void registerSwaggerConfig_swaggerWelcome(DefaultListableBeanFactory beanFactory) {
		// Attribute indexes 0 to 3 follow the order of the parameter types on the next line;
		// changing one list without the other would cast the wrong value and fail at creation.
		BeanDefinitionRegistrar.of("swaggerWelcome", SwaggerWelcomeWebFlux.class)
				.withFactoryMethod(SwaggerConfig.class, "swaggerWelcome", SwaggerUiConfigProperties.class, SpringDocConfigProperties.class, SwaggerUiConfigParameters.class, SpringWebProvider.class)
				.instanceSupplier((BeanDefinitionRegistrar.BeanInstanceContext instanceContext) -> instanceContext.create(beanFactory, (InjectedElementAttributes attributes) -> ((SwaggerConfig) beanFactory.getBean(SwaggerConfig.class)).swaggerWelcome((SwaggerUiConfigProperties) attributes.get(0), (SpringDocConfigProperties) attributes.get(1), (SwaggerUiConfigParameters) attributes.get(2), (SpringWebProvider) attributes.get(3)))).register(beanFactory);
	}
	
	public static void registerSwaggerConfig_swaggerConfigResource(DefaultListableBeanFactory beanFactory) {
		// The single SwaggerWelcomeCommon parameter is read as attribute 0.
		BeanDefinitionRegistrar.of("swaggerConfigResource", SwaggerConfigResource.class)
				.withFactoryMethod(SwaggerConfig.class, "swaggerConfigResource", SwaggerWelcomeCommon.class)
				.instanceSupplier((BeanDefinitionRegistrar.BeanInstanceContext instanceContext) -> instanceContext.create(beanFactory, (InjectedElementAttributes attributes) -> ((SwaggerConfig) beanFactory.getBean(SwaggerConfig.class)).swaggerConfigResource((SwaggerWelcomeCommon) attributes.get(0)))).register(beanFactory);
	}
	
	public static void registerSwaggerConfig_swaggerWebFluxConfigurer(DefaultListableBeanFactory beanFactory) {
		// Optional is declared raw here, so its element type is not fixed by this registration and
		// the fourth attribute is cast to Optional unchecked.
		BeanDefinitionRegistrar.of("swaggerWebFluxConfigurer", SwaggerWebFluxConfigurer.class)
				.withFactoryMethod(SwaggerConfig.class, "swaggerWebFluxConfigurer", SwaggerUiConfigParameters.class, SpringDocConfigProperties.class, SwaggerIndexTransformer.class, Optional.class)
				.instanceSupplier((BeanDefinitionRegistrar.BeanInstanceContext instanceContext) -> instanceContext.create(beanFactory, (InjectedElementAttributes attributes) -> ((SwaggerConfig) beanFactory.getBean(SwaggerConfig.class)).swaggerWebFluxConfigurer((SwaggerUiConfigParameters) attributes.get(0), (SpringDocConfigProperties) attributes.get(1), (SwaggerIndexTransformer) attributes.get(2), (Optional) attributes.get(3)))).register(beanFactory);
	}
	
	public static void registerSwaggerConfig_indexPageTransformer(DefaultListableBeanFactory beanFactory) {
		// The bean registered here has the SwaggerIndexTransformer type that
		// swaggerWebFluxConfigurer asks for as its third parameter; its own five parameters map to
		// attributes 0 to 4, ending with ObjectMapperProvider.
		BeanDefinitionRegistrar.of("indexPageTransformer", SwaggerIndexTransformer.class)
				.withFactoryMethod(SwaggerConfig.class, "indexPageTransformer", SwaggerUiConfigProperties.class, SwaggerUiOAuthProperties.class, SwaggerUiConfigParameters.class, SwaggerWelcomeCommon.class, ObjectMapperProvider.class)
				.instanceSupplier((BeanDefinitionRegistrar.BeanInstanceContext instanceContext) -> instanceContext.create(beanFactory, (InjectedElementAttributes attributes) -> ((SwaggerConfig) beanFactory.getBean(SwaggerConfig.class)).indexPageTransformer((SwaggerUiConfigProperties) attributes.get(0), (SwaggerUiOAuthProperties) attributes.get(1), (SwaggerUiConfigParameters) attributes.get(2), (SwaggerWelcomeCommon) attributes.get(3), (ObjectMapperProvider) attributes.get(4)))).register(beanFactory);
	}
	
}
