package com.talbemex.Verifier.detailcommon
