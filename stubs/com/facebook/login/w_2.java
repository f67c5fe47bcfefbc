// Stand-in for the Facebook SDK's login manager base class under a short name (no member is used).
package com.facebook.login;

public class w_2 {
}
