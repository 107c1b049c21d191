/*
 * Copies property values between a configuration item and its view form, in both directions, and
 * visits only the non-hidden property descriptors of the item's type. fillItem writes view values
 * into an item: it resolves references, copies string sets and decrypts passwords. fillView does
 * the reverse: it turns references into view ids and encrypts passwords. newInstance builds an
 * item of the view's type with the view's id, ready to be passed to fillItem. Subclasses reach the
 * repository through the shared repositoryService.
 */
package com.torrotro.xlrelease.views.converters;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.id.IdType;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.views.BaseConfigurationView;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

abstract class BaseConfigurationViewConverter {

    protected final RepositoryService repositoryService;

    @Autowired
    public BaseConfigurationViewConverter(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    void fillItem(ConfigurationItem item, BaseConfigurationView view) {
        // Every visible descriptor is written, so a property missing from the view is set to null
        // on the item rather than kept.
        getPropertyDescriptors(item.getType()).forEach(pd -> {
            Object propertyValue = view.getProperty(pd.getName());
            if (propertyValue != null) {
                if (pd.getKind() == PropertyKind.CI) {
                    // A reference arrives as a view id string. It is converted to a repository id,
                    // and the stored item is read and used in its place.
                    propertyValue = repositoryService.read(IdType.CONFIGURATION.convertToJcrId((String) propertyValue));
                    Type referencedType = ((Configuration) propertyValue).getType();
                    // Rejects a referenced item whose type is not assignable to the descriptor's
                    // referenced type, throwing IllegalArgumentException with both type names.
                    Preconditions.checkArgument(referencedType.getDescriptor().isAssignableTo(pd.getReferencedType()), "Type of CI must be " + pd.getReferencedType().getName() + " got " + referencedType.getName());
                } else if (pd.getKind() == PropertyKind.SET_OF_STRING) {
                    propertyValue = Sets.newHashSet((Collection<String>) propertyValue);
                } else if (pd.getKind() == PropertyKind.STRING && pd.isPassword()) {
                    propertyValue = PasswordEncrypter.getInstance().ensureDecrypted(propertyValue.toString());
                }
            }
            item.setProperty(pd.getName(), propertyValue);
        });
        item.setId(view.getId());
    }

    void fillView(BaseConfigurationView view, ConfigurationItem instance) {
        view.setId(instance.getId());
        view.setType(instance.getType().toString());
        view.setTitle((String) instance.getProperty("title"));

        PasswordEncrypter passwordEncrypter = PasswordEncrypter.getInstance();
        Map<String, Object> properties = view.getProperties();
        getPropertyDescriptors(instance.getType()).forEach(pd -> {
            String propertyName = pd.getName();
            if (pd.getKind() == PropertyKind.CI) {
                Configuration configuration = (Configuration) instance.getProperty(propertyName);
                properties.put(propertyName, configuration != null ? IdType.CONFIGURATION.convertToViewId(configuration.getId()) : null);
            } else if (pd.isPassword() && instance.getProperty(propertyName) != null) {
                properties.put(propertyName, passwordEncrypter.ensureEncrypted((String) instance.getProperty(propertyName)));
            } else {
                properties.put(propertyName, instance.getProperty(propertyName));
            }
        });
    }

    <T extends ConfigurationItem> T newInstance(BaseConfigurationView view) {
        Descriptor descriptor = view.type().getDescriptor();
        // Creates the item with the view's id; its properties are not filled here.
        return (T) descriptor.newInstance(view.getId());
    }

    Stream<PropertyDescriptor> getPropertyDescriptors(Type type) {
        // Hidden properties are dropped, so fillItem and fillView both skip them.
        return type.getDescriptor().getPropertyDescriptors().stream().filter(pd -> !pd.isHidden());
    }
}
