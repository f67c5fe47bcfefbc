// Stand-in for the Facebook SDK's login manager base class (no member is used).
package com.facebook.login;

public class LoginManager {
}
