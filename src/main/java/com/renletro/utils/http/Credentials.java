package com.renletro.utils.http;

import com.renletro.error.RenletroRuntimeException;

/**
 * Holds a set of user credentials.
 */

public class Credentials implements Comparable<Credentials> {

  /** wildcard realm identifier, user for DEFAULT authentication */
  public static final String ALL_REALMS = "*";

  private final String domain;
  private final String username;

  @SuppressWarnings("WeakerAccess")
  final String password;

  private final String realm;
  private final String scheme;
  private final String id;

  public static String[] splitDomain(String qualifiedUsername){
    String[] domainAndUser = new String[2];
    // Names of 2 characters or fewer are never split. A null name yields a null domain and a null
    // user.
    if(null != qualifiedUsername && 2 < qualifiedUsername.length()){
      // The last backslash divides domain from user: "a\b\jo" gives domain "a\b" and user "jo". A
      // trailing backslash leaves the whole string as the user.
      int slash = qualifiedUsername.lastIndexOf('\\');
      if (-1 != slash && slash != qualifiedUsername.length() - 1) {
        domainAndUser[0] = qualifiedUsername.substring(0, slash);
        domainAndUser[1] = qualifiedUsername.substring(slash + 1);
      } else {
        domainAndUser[1] = qualifiedUsername;
      }
    } else {
      domainAndUser[1] = qualifiedUsername;
    }
    return domainAndUser;
  }

  /**
   * Constructs a default user object using the supplied parameters. If the
   * realm is not supplied then it is set to the {@link #ALL_REALMS} default
   * constant which means that the username/password will only be used when a
   * realm specific authentication challenge is not being made i.e., if the
   * client requests a URL in realm XYZ and the client has a user in realm
   * {@link #ALL_REALMS} the client will respond with this credentials to meet
   * an XYZ realm challenge, but if it has credentials for realm XYZ then these
   * will be used.
   * 
   * @param username The name identifier of this set of credentials.
   * @param password The password of this set of credentials. Actually, this implementation does not need
   *                 this, but in most real world contexts it will be.
   * @param realm The realm, or group the credentials are valid for, this, along with the username,
   *                 are used to generate an id. To authenticate against <i>any</i> realm use
   *                 {@link #ALL_REALMS}.
   */
  public Credentials(
    String username,
    String password,
    String realm,
    String scheme
  ) {
    String[] split = splitDomain(username);
    this.domain = split[0];
    this.username = split[1];
    this.password = password;
    // A null or empty realm becomes the wildcard realm.
    this.realm = (null == realm || 0 == realm.length())
      ? ALL_REALMS
      : realm;
    // The id uses the username as given, domain included, so "CORP\jo" and "jo" in the same realm
    // get different ids.
    this.id = this.realm + ':' + username;

    // This is checked on the split user name, so a null or empty name is rejected after the id is
    // built.
    if (
      null == this.username || 0 == this.username.length()
    ) {
      throw new RenletroRuntimeException(
        "Attempted to create user credentials for realm: " + this.realm
          + " without specifying a user name");
    }

    // The scheme is stored as given and may be null.
    this.scheme = scheme;
  }

  /**
   * Constructs a default user object using the supplied parameters. If the
   * realm is not supplied then it is set to the {@link #ALL_REALMS} default
   * constant which means that the username/password will only be used when a
   * realm specific authentication challenge is not being made i.e., if the
   * client requests a URL in realm XYZ and the client has a user in realm
   * {@link #ALL_REALMS} the client will respond with this credentials to meet
   * an XYZ realm challenge, but if it has credentials for realm XYZ then these
   * will be used.
   * <p>
   * This version uses the default 'Basic' authentication scheme.
   *
   * @param username The name identifier of this set of credentials.
   * @param password The password of this set of credentials. Actually, this implementation does not need
   *                 this, but in most real world contexts it will be.
   * @param realm The realm, or group the credentials are valid for, this, along with the username,
   *                 are used to generate an id. To authenticate against <i>any</i> realm use
   *                 {@link #ALL_REALMS}.
   */
  public Credentials(
    String username,
    String password,
    String realm) {
    this(username, password, realm, "Basic");
  }

  /**
   * Constructs a default user object using the supplied parameters. If the
   * realm is not supplied then it is set to the {@link #ALL_REALMS} default
   * constant which means that the username/password will only be used when a
   * realm specific authentication challenge is not being made i.e., if the
   * client requests a URL in realm XYZ and the client has a user in realm
   * {@link #ALL_REALMS} the client will respond with this credentials to meet
   * an XYZ realm challenge, but if it has credentials for realm XYZ then these
   * will be used.
   * <p>
   * This version uses the default 'Basic' authentication scheme and the
   * {@link #ALL_REALMS} realm. The instance of {@link Credentials} thus created
   * will attempt to authenticate against any realm challenge.
   *
   * @param username The name identifier of this set of credentials.
   * @param password The password of this set of credentials. Actually, this implementation does not need
   *                 this, but in most real world contexts it will be.
   */
  public Credentials(
    String username,
    String password) {
    this(username, password, ALL_REALMS, "Basic");
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object) */
  @Override
  public boolean equals(Object obj) {
    if (
      null == obj
      ) {
      return false;
    }
    if (
      this == obj
      ) {
      return true;
    }
    // Unequal hash codes mean unequal credentials, so this short-cuts before the field checks.
    if (
      hashCode() != obj.hashCode()
      ) {
      return false;
    }
    if (
    obj instanceof Credentials
      ) {
      // Equality rests on id and password only. Scheme is ignored, and the domain matters only
      // through the id.
      Credentials other = (Credentials) obj;
      // Test the realm and user id first (which is a pretty good indication)
      if (
        !this.id.equals(other.id)
        ) {
        return false;
      }

      // Test the password next (which ensures users don't just spoof
      // the existance of a user id)
      if (null == this.password) {
        // Two null passwords are equal; a null and a non-null password are not.
        if (null != other.password) {
          return false;
        }
      } else if (!this.password.equals(other.password)) {
        return false;
      }

      // If we have got this far then we match!
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode() */
  @Override
  public int hashCode() {
    // Realm, id and password all feed the hash; equals compares id and password, and the realm is
    // already the id's prefix, so equal credentials hash alike.
    return (('$')
      ^ this.realm.hashCode()
    ^ this.id.hashCode()
    ^ (null == password
    ? 0
    : password.hashCode()));
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString() */
  @Override
  public String toString() {
    // The password is masked; only whether it is null shows.
    return "Credentials:"
      + "{"
      + "realm:" + this.realm
      + ", "
      + "username:" + this.username
      + ", "
      + "password:"
      + ((null == this.password)
      ? "<blank>"
      : "*****")
      + ", "
      + "scheme:" + this.scheme
      + "}";
  }

  /**
   * Returns the HTTP Basic authorization to be sent to the server.
   *
   * @return Something of the form 'Basic VGVzdEZpbHRlcjpmb28='.
   */
  public String
  toHttpBasicString() {
    // Uses the username without the domain part.
    return Headers
      .createBasicAuthorisationHeader(
        this.username, this.password);
  }

  /**
   * @return The value of realm.
   */
  public String realm() {
    return this.realm;
  }

  public String domain() {
    return this.domain;
  }

  /**
   * @return The value of username.
   */
  public String username() {
    return this.username;
  }

  /**
   * @return The value of scheme.
   */
  public String scheme() {
    return this.scheme;
  }

  /**
   * @return The value of password.
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * Compares the credentials by their realm and user id. A compare to a null
   * reference returns 1.
   *
   * @param other The other credentials in the expression.
   * @return The integer value of the comparison.
   */
  @Override
  public int compareTo(Credentials other) {
    if (
      this == other
      ) {
      return 0;
    }
    if (
      null == other
      ) {
      return 1;
    }
    // Orders by id only, so credentials with the same realm and user but different passwords
    // compare as 0 while not being equal.
    return this.id.compareTo(other.id);
  }

  /**
   *
   * @param test The test credentials.
   * @return True if the test credentials have the same user name and password.
   * False otherwise. A null test matches only if this instance is a
   * wildcard user with a wildcard password.
   */
  public boolean authenticate(Credentials test) {
    if (
      null == test
      ) {
      return (ALL_REALMS.equals(this.username) && ALL_REALMS.equals(this.password));
    }
    if (
      this == test
      ) {
      return true;
    }
    // Compares the split username and the password only, ignoring realm, domain and scheme.
    if (
      (this.username.equals(test.username) && (null == this.password
        ? null == test.password
        : this.password.equals(test.password)))
      ) {
      return true;
    }
    return false;
  }

  public boolean hasDomain() {
    return (null != domain && 0 != domain.length());
  }
}
