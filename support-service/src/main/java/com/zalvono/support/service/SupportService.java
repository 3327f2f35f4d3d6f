/*
 * Declares two support operations: reading the product version and sending an email carrying
 * repository, branch and product details.
 */
package com.zalvono.support.service;

import com.zalvono.support.domain.ProductVersion;

public interface SupportService {
  ProductVersion getProductVersion();

  void sendEmail(String userEmail, String repo, String branch, String product, String from, String subject, String body);
}
