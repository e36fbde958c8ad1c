/*
 * Stateless header whose title Header.getTitle fixes as the scan-details text.
 */
package com.talbemex.Verifier.sessiondetail

object PayloadDetailHeader : Header()
