package com.app.sdk.core.common.config.model

class Config : ConfigInfo
