{"user": {"name": ""}}
