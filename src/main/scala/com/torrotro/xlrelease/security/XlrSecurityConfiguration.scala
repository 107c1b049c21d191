/*
 * Declares the security beans: users and user data read from the settings, a session registry with
 * a publisher of session events, the access voter, and a listener that builds a profile on each
 * successful sign-in. Two filter chains share the access rule in withAccessDecision. The chain of
 * order 1 takes only requests that carry an Authorization header and keeps no session. The chain
 * of order 2 takes every other request, adds the login form, and records sessions in the registry
 * that SessionService reads.
 */
package com.torrotro.xlrelease.security

import java.util.function.Supplier

import com.torrotro.deployit.plumbing.authentication.LoginPermissionVoter
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.service.{UserLastActiveActorService, UserProfilesService}
import com.torrotro.xlrelease.userdata.{UserData, UserDataProvider}
import org.springframework.context.ApplicationListener
import jakarta.servlet.http.HttpServletRequest
import org.springframework.context.annotation.{Bean, Configuration}
import org.springframework.core.annotation.Order
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.access.AccessDecisionVoter
import org.springframework.security.authentication.AnonymousAuthenticationToken
import org.springframework.security.authentication.event.AuthenticationSuccessEvent
import org.springframework.security.authorization.AuthorizationDecision
import org.springframework.security.config.Customizer
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.core.Authentication
import org.springframework.security.core.session.{SessionRegistry, SessionRegistryImpl}
import org.springframework.security.core.userdetails.User
import org.springframework.security.provisioning.InMemoryUserDetailsManager
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.access.intercept.RequestAuthorizationContext
import org.springframework.security.web.session.HttpSessionEventPublisher

import scala.jdk.CollectionConverters._

/**
 * Sign-in and access: the users of the settings sign in with HTTP basic (without a session) or the
 * login form (for a session), a user gets a profile at a successful sign-in, and
 * LoginPermissionVoter decides every authenticated request.
 */
@Configuration
class XlrSecurityConfiguration {

  /** Stand-in for the sign-in service: the users of the settings (xl.security.users), in memory, with their user data. */
  @Bean
  def userDetailsService(xlrConfig: XlrConfig): InMemoryUserDetailsManager =
    new InMemoryUserDetailsManager(xlrConfig.security.users.asScala.map { user =>
      // The {noop} prefix tells Spring's delegating password encoder that the stored password is
      // plain text. The builder prefixes each role with ROLE_.
      User.withUsername(user.username).password(s"{noop}${user.password}").roles(user.roles.asScala.toSeq: _*).build()
    }.asJava)

  @Bean
  def userDataProvider(xlrConfig: XlrConfig): UserDataProvider = (username: String) =>
    // A username that is not in the settings gets UserData.NOT_FOUND rather than null.
    xlrConfig.security.users.asScala.find(_.username == username)
      .map(user => new UserData(user.email, user.fullName)).getOrElse(UserData.NOT_FOUND)

  @Bean
  def sessionRegistry: SessionRegistry = new SessionRegistryImpl

  /**
   * Passes servlet session creation and destruction on as Spring events, which SessionRegistryImpl
   * listens to; without it, ended sessions would stay in the registry.
   */
  @Bean
  def httpSessionEventPublisher: HttpSessionEventPublisher = new HttpSessionEventPublisher

  @Bean
  def loginPermissionVoter(userProfilesService: UserProfilesService, userLastActiveActorService: UserLastActiveActorService): LoginPermissionVoter =
    new LoginPermissionVoter(userProfilesService, userLastActiveActorService)

  /**
   * Runs for every AuthenticationSuccessEvent the context publishes and looks up the profile by
   * the authenticated name.
   */
  @Bean
  def profileOnSignIn(userProfilesService: UserProfilesService): ApplicationListener[AuthenticationSuccessEvent] =
    (event: AuthenticationSuccessEvent) => userProfilesService.discover(event.getAuthentication.getName)

  /** Calls that carry their credentials (HTTP basic) get no session. */
  @Bean
  @Order(1)
  def apiFilterChain(http: HttpSecurity, voter: LoginPermissionVoter): SecurityFilterChain =
    // Order 1 makes this chain be tried first. A request without an Authorization header falls
    // through to the chain of order 2. STATELESS means this chain neither creates nor reads an
    // HTTP session.
    withAccessDecision(http.securityMatcher((request: HttpServletRequest) => request.getHeader("Authorization") != null), voter)
      .httpBasic(Customizer.withDefaults())
      .sessionManagement(sessions => sessions.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
      .build()

  /** The login form signs in for a session, which the session registry knows. */
  @Bean
  @Order(2)
  def securityFilterChain(http: HttpSecurity, voter: LoginPermissionVoter, sessionRegistry: SessionRegistry): SecurityFilterChain =
    // Without a securityMatcher, this chain takes every request that the first chain left.
    // maximumSessions(-1) puts no limit on sessions per user but records each one in the registry.
    withAccessDecision(http, voter)
      .httpBasic(Customizer.withDefaults())
      .formLogin(Customizer.withDefaults())
      .sessionManagement(sessions => sessions.maximumSessions(-1).sessionRegistry(sessionRegistry))
      .build()

  private def withAccessDecision(http: HttpSecurity, voter: LoginPermissionVoter): HttpSecurity =
    // Both chains turn CSRF off and send every request, whatever its path, through the decision
    // below.
    http.csrf(csrf => csrf.disable())
      .authorizeHttpRequests(requests => requests.anyRequest().access(
        (authentication: Supplier[Authentication], context: RequestAuthorizationContext) => {
          val current = authentication.get()
          // Spring marks anonymous tokens as authenticated, so they have to be excluded by type;
          // otherwise an anonymous request would reach the voter.
          val signedIn = current != null && current.isAuthenticated && !current.isInstanceOf[AnonymousAuthenticationToken]
          // The voter gets no config attributes. Only ACCESS_GRANTED lets a request through, so
          // ACCESS_ABSTAIN and ACCESS_DENIED both refuse it.
          new AuthorizationDecision(signedIn && voter.vote(current, context, java.util.Collections.emptyList()) == AccessDecisionVoter.ACCESS_GRANTED)
        }))
}
