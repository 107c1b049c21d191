/*
 * Runs the placeholder configurer inside a Spring context and checks that bean properties filled
 * from ${...} placeholders get an encrypted setting decrypted, while a value that only looks
 * encrypted is passed through unchanged.
 */
package com.torrotro.xlrelease.infrastructure;

import com.torrotro.deployit.util.PasswordEncrypter;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

class XLReleasePropertyPlaceholderConfigurerTest {

    /**
     * Public and static with setters so Spring can create it and inject the two properties by
     * name.
     */
    public static class Holder {
        private String secret;
        private String plain;

        public void setSecret(String secret) { this.secret = secret; }
        public void setPlain(String plain) { this.plain = plain; }
    }

    @Test
    void anEncryptedSettingReachesTheBeanDecryptedAndAPlainOneUnchanged() {
        Properties settings = new Properties();
        settings.setProperty("db.password", PasswordEncrypter.getInstance().encrypt("s3cret"));
        // Carries the {aes} prefix but no real ciphertext, to show that such a value reaches the
        // bean as written.
        settings.setProperty("db.user", "{aes}not-encrypted");
        XLReleasePropertyPlaceholderConfigurer configurer = new XLReleasePropertyPlaceholderConfigurer();
        configurer.setProperties(settings);

        try (GenericApplicationContext context = new GenericApplicationContext()) {
            // Registering the configurer as a bean lets the context apply it to the bean
            // definitions during refresh.
            context.registerBean(XLReleasePropertyPlaceholderConfigurer.class, () -> configurer);
            context.registerBeanDefinition("holder", BeanDefinitionBuilder.genericBeanDefinition(Holder.class)
                    .addPropertyValue("secret", "${db.password}").addPropertyValue("plain", "${db.user}").getBeanDefinition());
            // Placeholders are resolved on refresh, before the holder is created.
            context.refresh();
            Holder holder = context.getBean(Holder.class);
            assertEquals("s3cret", holder.secret);
            assertEquals("{aes}not-encrypted", holder.plain);
        }
    }
}
